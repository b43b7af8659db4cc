package com.aldetro.drastic;

import android.widget.Toast;

import com.NewAldetro.FreeDraStic.R;

class LoadFailedRunnable implements Runnable
{
	final DraSticEmuActivity activity;
	LoadFailedRunnable(DraSticEmuActivity activity2)
	{
		activity = activity2;
	}

	/**
	 * A toast on the application context, as the activity finishes right after.
	 */
	@Override
	public void run()
	{
		Toast.makeText(activity.getApplicationContext(), R.string.str_err_badrom, Toast.LENGTH_LONG).show();
	}
}
