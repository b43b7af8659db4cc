package com.aldetro.drastic;

import android.view.View;

import com.aldetro.drastic.data.Settings2;

class LaunchGameClickListener implements View.OnClickListener
{
	final DraSticActivity owner;
	LaunchGameClickListener(DraSticActivity owner2)
	{
		owner = owner2;
	}

	/**
	 * Continue: the last game resumes from its newest state.
	 */
	@Override
	public void onClick(View v) 
	{
		owner.startEmulator(Settings2.lastGamePath, owner.latestSaveSlot);
	}
}
