package com.aldetro.drastic.ui;

import android.content.DialogInterface;

import com.NewAldetro.FreeDraStic.R;

/**
 * "Yes" button of the detail view's delete prompt: deletes the selected slot, takes it off the
 * list and goes back to the list as the back button does.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final StateMenu menu;

	DeleteConfirmListener(StateMenu menu) {
		super();
		this.menu = menu;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		menu.deleteSlot(menu.selectedSlot);
		SlotAdapter adapter = (SlotAdapter) menu.stateList.getAdapter();
		adapter.removeSlot(menu.selectedSlot);
		adapter.notifyDataSetChanged();
		dialog.dismiss();
		// The back button leaves the detail view and shows the Drive bar again where it applies.
		menu.findViewById(R.id.btn_back_statemenu).performClick();
	}
}
