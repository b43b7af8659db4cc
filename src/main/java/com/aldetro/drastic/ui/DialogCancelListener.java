package com.aldetro.drastic.ui;

import android.content.DialogInterface;

class DialogCancelListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  DialogCancelListener(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // cancel() rather than dismiss(), so any cancel listener of the dialog also runs.
    paramDialogInterface.cancel();
  }
}
