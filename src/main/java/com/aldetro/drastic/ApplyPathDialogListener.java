/*
 * Dialog answer that records the chosen game as the last one played, then starts the emulator on
 * it.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

import com.aldetro.drastic.data.Settings2;

class ApplyPathDialogListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	final String path;
	ApplyPathDialogListener(DraSticActivity owner2, String path2)
	{
		owner = owner2;
		path = path2;
	}
	
	/**
	 * No: the game boots afresh.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Stored first, so the menu's Continue button, which reads lastGamePath, offers this game.
		Settings2.setLastGamePath(path);
		owner.startEmulator(path, -1);
	}
}
