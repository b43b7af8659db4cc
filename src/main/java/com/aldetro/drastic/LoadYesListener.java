/*
 * Calls loadState(8) before cancelling the dialog, then pauseSystem(0) last.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class LoadYesListener implements DialogInterface.OnClickListener 
{
	final LoadDialogRunnable owner;
	LoadYesListener(LoadDialogRunnable owner2)
	{
		owner = owner2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		DraSticJNI.loadState(8);
		dialog.cancel();
		DraSticJNI.pauseSystem(0);
	}
}
