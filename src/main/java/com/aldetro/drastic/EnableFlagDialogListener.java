/*
 * Dialog answer that sets the low-memory-warning-off flag, saves the settings and closes;
 * DontShowAgainListener reuses it.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

import com.aldetro.drastic.data.Settings2;

class EnableFlagDialogListener implements DialogInterface.OnClickListener 
{
	/**
	 * Any activity will do, as saving needs only its application context.
	 */
	final android.app.Activity owner;
	EnableFlagDialogListener(android.app.Activity owner2)
	{
		owner = owner2;
	}
	
	/**
	 * Don't show the low-memory warning again; the choice is kept.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		Settings2.lowMemoryWarningDisabled = true;
		Settings2.save(owner.getApplicationContext());
		dialog.dismiss();
	}
}
