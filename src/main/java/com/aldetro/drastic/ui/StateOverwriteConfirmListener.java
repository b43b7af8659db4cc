/*
 * Positive button of the overwrite confirmation: it runs the menu's saveSlot and then saveToSlot
 * for the chosen adapter row before closing the dialog.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

class StateOverwriteConfirmListener implements DialogInterface.OnClickListener {
	final StateOverwriteListener parent;
	final SlotAdapter adapter;
	final SaveSlot slot;

	StateOverwriteConfirmListener(StateOverwriteListener parent, SlotAdapter adapter, SaveSlot slot) {
		super();
		this.parent = parent;
		this.adapter = adapter;
		this.slot = slot;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// This is the same call order as the unconfirmed path in StateOverwriteListener.
		parent.menu.saveSlot();
		parent.menu.saveToSlot(adapter, slot);
		dialog.cancel();
	}
}
