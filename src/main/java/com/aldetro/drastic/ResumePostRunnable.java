package com.aldetro.drastic;

import android.graphics.Color;
import android.view.View;

import com.aldetro.drastic.data.Settings2;

class ResumePostRunnable implements Runnable
{
	final DraSticEmuActivity activity;
	ResumePostRunnable(DraSticEmuActivity activity2)
	{
		activity = activity2;
	}

	/**
	 * Applies the FPS counter settings, which may have changed while the activity was away: shown
	 * or not, and black on white or on nothing.
	 */
	@Override
	public void run()
	{
		activity.fpsView.setVisibility(Settings2.showFps ? View.VISIBLE : View.GONE);
		activity.fpsView.setBackgroundColor(Settings2.fpsTransparent ? Color.TRANSPARENT : Color.WHITE);
	}
}
