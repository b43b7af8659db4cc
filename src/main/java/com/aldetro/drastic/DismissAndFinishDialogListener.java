/*
 * Dialog answer that closes its dialog and finishes the main activity; JniErrorOkListener reuses
 * it for the missing-core error.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class DismissAndFinishDialogListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	DismissAndFinishDialogListener(DraSticActivity owner2)
	{
		owner = owner2;
	}
	
	/**
	 * Closes the dialog and the app.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
		owner.finish();
	}
}
