package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * "No" button of the detail view's delete prompt: closes it without deleting anything.
 */
class DeleteCancelListener implements DialogInterface.OnClickListener {
	final StateMenu menu;

	DeleteCancelListener(StateMenu menu) {
		super();
		this.menu = menu;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
