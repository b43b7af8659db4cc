/*
 * Shows a non-cancelable yes/no prompt to confirm loading state; both buttons resume via
 * pauseSystem(0), and only Yes calls loadState(8) first.
 */
package com.aldetro.drastic;

import android.app.AlertDialog;

import com.NewAldetro.FreeDraStic.R;

class LoadDialogRunnable implements Runnable
{
	final DraSticGlView view;
	LoadDialogRunnable(DraSticGlView view2)
	{
		view = view2;
	}
	
	@Override
	public void run() 
	{
		// Dialogs need the UI thread, so this runs as a posted Runnable.
		AlertDialog.Builder builder = new AlertDialog.Builder(view.context);
		builder.setMessage(view.getResources().getString(R.string.str_ui_loadconfirm))
		.setCancelable(false)
		.setPositiveButton("Yes", new LoadYesListener(this))
		.setNegativeButton("No", new LoadNoListener(this));
		AlertDialog alert = builder.create();
		alert.show();	
	}	
}
