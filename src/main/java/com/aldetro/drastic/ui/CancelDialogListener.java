/*
 * Dialog button listener that cancels the clicked dialog whichever button was pressed, so the
 * dialog's own cancel handling runs.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final RomSelector selector;
	
	CancelDialogListener(RomSelector selector) {
		this.selector = selector;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
