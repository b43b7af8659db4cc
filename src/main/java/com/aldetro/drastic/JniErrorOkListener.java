package com.aldetro.drastic;

import android.content.DialogInterface;

class JniErrorOkListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	JniErrorOkListener(DraSticActivity owner2)
	{
		owner = owner2;
	}
	
	/**
	 * Without the core nothing can run, so the app closes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
		owner.finish();
	}
}
