/*
 * Dialog choice handler that stores the menu button position index and shows its label from the
 * set_menu_button_position array.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class MenuButtonPositionListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  MenuButtonPositionListener(Settings settings)
  {
    this.settings = settings;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    String[] positions = this.settings.getResources().getStringArray(R.array.set_menu_button_position);
    // Invalid indexes return before anything is saved or shown.
    if ((positions == null) || (which < 0) || (which >= positions.length)) {
      return;
    }
    Settings2.menuButtonPosition = which;
    ((TextView)this.settings.findViewById(R.id.set_selection_menubtn_pos)).setText(positions[which]);
    // Choosing index 4, the fifth position, also shows a warning message after the setting is
    // saved.
    if (which == 4) {
      this.settings.showMessage(this.settings.getResources().getString(R.string.str_set_menubtn_warn));
    }
  }
}
