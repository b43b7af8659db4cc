package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class AutofireSpeedListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  final String[] speeds;
  
  AutofireSpeedListener(Settings paramSettings, String[] paramArrayOfString)
  {
    this.settings = paramSettings;
    this.speeds = paramArrayOfString;
  }
  
  /**
   * A null list or an index outside it is ignored; otherwise the index becomes the autofire speed.
   */
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if ((this.speeds == null) || (paramInt < 0) || (paramInt >= this.speeds.length)) {
      return;
    }
    Settings2.autofireSpeed = paramInt;
    ((TextView)this.settings.findViewById(R.id.set_selection_autofirespeed)).setText(this.speeds[paramInt]);
  }
}
