/*
 * Negative button of the overwrite confirmation; it only cancels the dialog, so nothing is written
 * to the slot.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

class StateOverwriteCancelListener implements DialogInterface.OnClickListener {
	final StateOverwriteListener parent;

	StateOverwriteCancelListener(StateOverwriteListener parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
