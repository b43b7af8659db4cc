/*
 * Handles a tap on a save-state row. For a valid slot it records the slot number on the menu and
 * asks it to confirm loading the slot's path.
 */
package com.aldetro.drastic.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class StateItemClickListener implements AdapterView.OnItemClickListener {
	final StateMenu menu;

	StateItemClickListener(StateMenu menu) {
		super();
		this.menu = menu;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView) parent;
		SlotAdapter adapter = (SlotAdapter) lv.getAdapter();

		SaveSlot slot = (SaveSlot) adapter.getItem(position);
		// Taps on invalid slots are ignored.
		if (slot.valid) {
			menu.selectedSlot = slot.slot;
			menu.confirmLoad(slot.path);
		}
	}
}
