/*
 * Shows a non-cancelable yes/no prompt to confirm overwriting a save; both buttons resume via
 * pauseSystem(0), and only Yes calls saveState(8) first.
 */
package com.aldetro.drastic;

import android.app.AlertDialog;

import com.NewAldetro.FreeDraStic.R;

class OverwriteDialogRunnable implements Runnable
{
	final DraSticGlView view;
	OverwriteDialogRunnable(DraSticGlView view2)
	{
		view = view2;
	}

	@Override
	public void run() 
	{
		// Dialogs need the UI thread, so this runs as a posted Runnable.
		AlertDialog.Builder builder = new AlertDialog.Builder(view.context);
		builder.setMessage(view.getResources().getString(R.string.str_ui_overwrite))
		.setCancelable(false)
		.setPositiveButton("Yes", new OverwriteYesListener(this))
		.setNegativeButton("No", new OverwriteNoListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
