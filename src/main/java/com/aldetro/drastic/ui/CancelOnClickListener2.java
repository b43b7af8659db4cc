package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * Button handler that only cancels the dialog it belongs to.
 */
class CancelOnClickListener2 implements DialogInterface.OnClickListener {
	final Settings settings;

	CancelOnClickListener2(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
