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
  
  DefaultLayoutListener(Settings paramSettings, String[] paramArrayOfString)
  {
    this.settings = paramSettings;
    this.layouts = paramArrayOfString;
  }
  
  /**
   * Only indexes 0 to 4 are stored, so layouts needs at least five entries. The dialog closes for
   * any index.
   */
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    switch (paramInt)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
      Settings2.defaultLayout = paramInt;
      ((TextView)this.settings.findViewById(R.id.set_selection_defaultlayout)).setText(this.layouts[Settings2.defaultLayout]);
      break;
    default:
      break;
    }
    paramDialogInterface.dismiss();
  }
}
