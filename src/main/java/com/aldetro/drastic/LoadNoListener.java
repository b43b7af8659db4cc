/*
 * Closes the load prompt without loading and calls pauseSystem(0), as the Yes path also does.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class LoadNoListener implements DialogInterface.OnClickListener
{
	final LoadDialogRunnable owner;
	LoadNoListener(LoadDialogRunnable owner2)
	{
		owner = owner2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.cancel();
		DraSticJNI.pauseSystem(0);
	}
}
