/*
 * Dialog answer for the emulator screen; cancel closes the dialog and also fires any cancel
 * listener set on it.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener
{
	final DraSticEmuActivity activity;
	CloseDialogListener(DraSticEmuActivity activity2)
	{
		activity = activity2;
	}

	/**
	 * Closes the warning; the game goes on.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
