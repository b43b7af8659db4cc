package com.aldetro.drastic;

import android.content.DialogInterface;

import com.aldetro.drastic.data.Settings2;

class DontShowAgainListener implements DialogInterface.OnClickListener
{
	final DraSticEmuActivity activity;
	DontShowAgainListener(DraSticEmuActivity activity2)
	{
		activity = activity2;
	}

	/**
	 * Closes the warning and keeps it from showing again, also in later runs.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Settings2.lowMemoryWarningDisabled = true;
		Settings2.save(activity.getApplicationContext());
		dialog.cancel();
	}
}
