/*
 * Dialog choice handler for the control skin: it stores the chosen skin name, or null for the
 * default entry, and shows the choice on the settings screen.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class ControlSkinListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  final String[] skins;
  
  ControlSkinListener(Settings settings, String[] skins)
  {
    this.settings = settings;
    this.skins = skins;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // Entry 0 is the default skin
    if ((which > 0) && (which < this.skins.length))
    {
      Settings2.controlSkin = this.skins[which];
      ((TextView)this.settings.findViewById(R.id.set_selection_ctrlskin)).setText(Settings2.controlSkin);
      return;
    }
    // Index 0 and any out-of-range index end up here. A null controlSkin stands for the default
    // skin, and its label comes from a string resource instead of the array.
    Settings2.controlSkin = null;
    ((TextView)this.settings.findViewById(R.id.set_selection_ctrlskin)).setText(this.settings.getResources().getString(R.string.str_set_ctrlskin_default));
  }
}
