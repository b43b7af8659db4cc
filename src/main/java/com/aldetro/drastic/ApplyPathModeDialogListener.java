/*
 * Dialog answer that records the chosen game as the last one played and starts it from the slot
 * fixed when the dialog was built.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

import com.aldetro.drastic.data.Settings2;

class ApplyPathModeDialogListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	final String path;
	/**
	 * Save slot to resume from, passed on unchanged.
	 */
	final int slot;
	ApplyPathModeDialogListener(DraSticActivity owner2, String path2, int slot2)
	{
		owner = owner2;
		path = path2;
		slot = slot2;
	}
	
	/**
	 * Yes: the game resumes from its latest state.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		Settings2.setLastGamePath(path);
		owner.startEmulator(path, slot);
	}
}
