package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * "Yes" button of the prompt for a corrupt slot: deletes its file and takes it off the list.
 */
class StateDeleteConfirmListener implements DialogInterface.OnClickListener {
	final StateSlotClickListener parent;
	final SaveSlot slot;
	final SlotAdapter adapter;

	StateDeleteConfirmListener(StateSlotClickListener parent, SaveSlot slot, SlotAdapter adapter) {
		super();
		this.parent = parent;
		this.slot = slot;
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		parent.menu.deleteSlot(slot.slot);
		adapter.removeSlot(slot.slot);
		adapter.notifyDataSetChanged();
		dialog.cancel();
	}
}
