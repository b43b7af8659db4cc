/*
 * Closes the overwrite prompt without saving and calls pauseSystem(0), matching the Yes path's
 * last step.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class OverwriteNoListener implements DialogInterface.OnClickListener
{
	final OverwriteDialogRunnable owner;
	OverwriteNoListener(OverwriteDialogRunnable owner2)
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
