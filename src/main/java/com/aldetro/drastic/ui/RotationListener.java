package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class RotationListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  RotationListener(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  /**
   * Index outside the array is ignored. A valid choice is stored and the user is told a restart is
   * needed.
   */
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    String[] types = this.settings.getResources().getStringArray(R.array.set_rotation_type);
    if ((types == null) || (paramInt < 0) || (paramInt >= types.length)) {
      return;
    }
    Settings2.rotation = paramInt;
    ((TextView)this.settings.findViewById(R.id.set_selection_rotation)).setText(types[paramInt]);
    this.settings.showMessage(this.settings.getResources().getString(R.string.str_set_restart_req));
  }
}
