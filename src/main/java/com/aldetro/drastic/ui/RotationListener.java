/*
 * Dialog choice handler that stores the chosen rotation index, shows its label from
 * set_rotation_type and then shows the restart message string.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class RotationListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  RotationListener(Settings settings)
  {
    this.settings = settings;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    String[] types = this.settings.getResources().getStringArray(R.array.set_rotation_type);
    // An invalid index returns before saving, so no message appears.
    if ((types == null) || (which < 0) || (which >= types.length)) {
      return;
    }
    Settings2.rotation = which;
    ((TextView)this.settings.findViewById(R.id.set_selection_rotation)).setText(types[which]);
    // The message follows every valid choice, even one equal to the current setting.
    this.settings.showMessage(this.settings.getResources().getString(R.string.str_set_restart_req));
  }
}
