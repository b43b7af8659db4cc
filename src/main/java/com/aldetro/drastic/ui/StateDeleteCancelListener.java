/*
 * Negative button of the delete confirmation dialog; it only cancels the dialog and never uses
 * parent.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

class StateDeleteCancelListener implements DialogInterface.OnClickListener {
	final StateSlotClickListener parent;

	StateDeleteCancelListener(StateSlotClickListener parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
