package com.aldetro.drastic;

import android.view.View;

class HideOverlayRunnable implements Runnable
{
	final DraSticEmuActivity activity;
	HideOverlayRunnable(DraSticEmuActivity activity2)
	{
		activity = activity2;
	}

	/**
	 * Hides the FPS counter, the only view over the game.
	 */
	@Override
	public void run()
	{
		activity.fpsView.setVisibility(View.GONE);
	}
}
