/*
 * Dialog choice handler for the default screen layout. It saves only indexes 0 to 4 and always
 * closes the dialog.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class DefaultLayoutListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  final String[] layouts;
  
  DefaultLayoutListener(Settings settings, String[] layouts)
  {
    this.settings = settings;
    this.layouts = layouts;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // The chosen value indexes layouts, so the array needs a label for each of 0 to 4. Any other
    // value changes nothing but still reaches dismiss.
    switch (which)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
      Settings2.defaultLayout = which;
      ((TextView)this.settings.findViewById(R.id.set_selection_defaultlayout)).setText(this.layouts[Settings2.defaultLayout]);
      break;
    default:
      break;
    }
    dialog.dismiss();
  }
}
