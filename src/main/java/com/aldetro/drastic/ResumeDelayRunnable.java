package com.aldetro.drastic;

import android.content.Context;

class ResumeDelayRunnable implements Runnable
{
	final DraSticEmuActivity activity;
	final Context context;
	ResumeDelayRunnable(DraSticEmuActivity activity2, Context context2)
	{
		activity = activity2;
		context = context2;
	}

	/**
	 * Opens the in-game menu over the paused game; closing it resumes the game.
	 */
	@Override
	public void run()
	{
		activity.glView.openMenu();
	}
}
