/*
 * Handles a tap on a save slot when saving. It records the slot as selected, then either saves at
 * once or first asks for confirmation.
 */
package com.aldetro.drastic.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class StateOverwriteListener implements AdapterView.OnItemClickListener {
	final StateMenu menu;
	final StateMenu dialogContext;

	StateOverwriteListener(StateMenu menu, StateMenu dialogContext) {
		super();
		this.menu = menu;
		this.dialogContext = dialogContext;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView) parent;
		SlotAdapter adapter = (SlotAdapter) lv.getAdapter();

		SaveSlot slot = (SaveSlot) adapter.getItem(position);
		// selectedSlot is set even if the user later declines the overwrite.
		menu.selectedSlot = slot.slot;

		// A prompt appears only when Settings2.confirmOverwrite is on and slotExists marks the
		// slot as used. Otherwise saveSlot and saveToSlot run at once, in the same order the
		// confirm button uses.
		if (Settings2.confirmOverwrite && menu.slotExists[slot.slot]) {
			// dialogContext supplies the dialog's context, while menu supplies the strings.
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setMessage(menu.getResources().getString(R.string.str_ui_overwrite)).setCancelable(false)
					.setPositiveButton(menu.getResources().getString(R.string.str_menu_yes),
							new StateOverwriteConfirmListener(this, adapter, slot))
					.setNegativeButton(menu.getResources().getString(R.string.str_menu_no),
							new StateOverwriteCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			menu.saveSlot();
			menu.saveToSlot(adapter, slot);
		}
	}
}
