/*
 * Dialog choice handler that stores the picked index as the autofire speed and shows the matching
 * label on the settings screen.
 */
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
  
  AutofireSpeedListener(Settings settings, String[] speeds)
  {
    this.settings = settings;
    this.speeds = speeds;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // Missing or out-of-range choices return early, so the index is valid for speeds by the time
    // the label is read below.
    if ((this.speeds == null) || (which < 0) || (which >= this.speeds.length)) {
      return;
    }
    Settings2.autofireSpeed = which;
    ((TextView)this.settings.findViewById(R.id.set_selection_autofirespeed)).setText(this.speeds[which]);
  }
}
