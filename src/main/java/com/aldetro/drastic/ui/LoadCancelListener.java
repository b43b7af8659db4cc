package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * "No" button of the load prompt: closes it and stays in the list.
 */
class LoadCancelListener implements DialogInterface.OnClickListener {
	final StateMenu menu;

	LoadCancelListener(StateMenu menu) {
		super();
		this.menu = menu;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
