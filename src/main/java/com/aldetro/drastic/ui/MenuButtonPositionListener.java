package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class MenuButtonPositionListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  MenuButtonPositionListener(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  /**
   * An index outside the string array is ignored; the index itself is stored as the position.
   */
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    String[] positions = this.settings.getResources().getStringArray(R.array.set_menu_button_position);
    if ((positions == null) || (paramInt < 0) || (paramInt >= positions.length)) {
      return;
    }
    Settings2.menuButtonPosition = paramInt;
    ((TextView)this.settings.findViewById(R.id.set_selection_menubtn_pos)).setText(positions[paramInt]);
    // Choice 4 shows a warning message after it is stored.
    if (paramInt == 4) {
      this.settings.showMessage(this.settings.getResources().getString(R.string.str_set_menubtn_warn));
    }
  }
}
