package com.aldetro.drastic;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	DismissDialogListener(DraSticActivity owner2)
	{
		owner = owner2;
	}
	
	/**
	 * Closes the dialog and leaves everything as it is.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}
}
