package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

/**
 * Stores the chosen control skin by name; the list must use the same order as skins.
 */
class ControlSkinListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  final String[] skins;
  
  ControlSkinListener(Settings paramSettings, String[] paramArrayOfString)
  {
    this.settings = paramSettings;
    this.skins = paramArrayOfString;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Entry 0 is the default skin
    if ((paramInt > 0) && (paramInt < this.skins.length))
    {
      // The skin's name is stored, not its index.
      Settings2.controlSkin = this.skins[paramInt];
      ((TextView)this.settings.findViewById(R.id.set_selection_ctrlskin)).setText(Settings2.controlSkin);
      return;
    }
    // Index 0 or an index outside skins resets to null, meaning the default skin.
    Settings2.controlSkin = null;
    ((TextView)this.settings.findViewById(R.id.set_selection_ctrlskin)).setText(this.settings.getResources().getString(R.string.str_set_ctrlskin_default));
  }
}
