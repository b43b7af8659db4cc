/*
 * Calls saveState(8) before cancelling the dialog, then pauseSystem(0), so the save comes first.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class OverwriteYesListener implements DialogInterface.OnClickListener
{
	final OverwriteDialogRunnable owner;
	OverwriteYesListener(OverwriteDialogRunnable owner2)
	{
		owner = owner2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		DraSticJNI.saveState(8);
		dialog.cancel();
		DraSticJNI.pauseSystem(0);
	}
}
