package com.aldetro.drastic;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	NoOpDialogListener(DraSticActivity owner2)
	{
		owner = owner2;
	}
	
	/**
	 * No to the shortcut offer: nothing is added.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}
}
