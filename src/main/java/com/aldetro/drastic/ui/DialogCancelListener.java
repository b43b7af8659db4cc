/*
 * Dialog button handler that cancels the dialog for any button, so the dialog's cancel listeners
 * run.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

class DialogCancelListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  DialogCancelListener(Settings settings)
  {
    this.settings = settings;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }
}
