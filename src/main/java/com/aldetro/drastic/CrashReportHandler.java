package com.aldetro.drastic;

import android.util.Log;

import com.aldetro.drastic.ui.DebugLog;

class CrashReportHandler implements Thread.UncaughtExceptionHandler
{
	final DraSticEmuActivity activity;
	CrashReportHandler(DraSticEmuActivity activity2)
	{
		activity = activity2;
	}

	/**
	 * The emulator thread died: the error is logged and the activity closes, back to the menu.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		DebugLog.log("Emu:: thread crashed " + Log.getStackTraceString(ex));
		activity.finish();
	}
}
