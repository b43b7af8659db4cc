package com.aldetro.drastic;

import android.app.AlertDialog;

import com.NewAldetro.FreeDraStic.R;

class LicenseErrorDialogRunnable implements Runnable
{
	final DraSticActivity owner;
	final int error;
	final AlertDialog.Builder builder;
	final DraSticActivity context;
	LicenseErrorDialogRunnable(DraSticActivity owner2, int err, AlertDialog.Builder builder2, DraSticActivity context2)
	{
		owner = owner2;
		error = err;
		builder = builder2;
		context = context2;
	}
	
	/**
	 * Runs on the UI thread. The dialog cannot be cancelled; its one button closes the app.
	 */
	@Override
	public void run() 
	{
		builder.setMessage(context.getResources().getString(R.string.str_lic_refused).replace("$code$", String.valueOf(error)))
		.setCancelable(false)
		.setNeutralButton("Close", new DismissAndFinishDialogListener(owner));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
