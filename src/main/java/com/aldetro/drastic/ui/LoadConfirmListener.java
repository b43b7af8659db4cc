package com.aldetro.drastic.ui;

import android.content.DialogInterface;

import com.aldetro.drastic.data.Settings2;

/**
 * "Yes" button of the load prompt: returns the selected slot as confirmLoad does without a prompt.
 */
class LoadConfirmListener implements DialogInterface.OnClickListener {
	final StateMenu menu;

	LoadConfirmListener(StateMenu menu) {
		super();
		this.menu = menu;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		Settings2.setActiveSlot(menu.getApplicationContext(), menu.selectedSlot);
		menu.getIntent().putExtra("LOADSLOT", menu.selectedSlot);
		menu.setResult(4102, menu.getIntent());
		dialog.dismiss();
		menu.finish();
	}
}
