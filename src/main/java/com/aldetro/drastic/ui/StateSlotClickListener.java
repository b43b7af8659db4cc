/*
 * Handles a tap on a save slot in the state menu. A valid slot is selected and its details are
 * shown after switching the view animator, while an invalid slot opens a delete confirmation.
 */
package com.aldetro.drastic.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

class StateSlotClickListener implements AdapterView.OnItemClickListener {
	final StateMenu menu;
	final StateMenu dialogContext;

	StateSlotClickListener(StateMenu menu, StateMenu dialogContext) {
		super();
		this.menu = menu;
		this.dialogContext = dialogContext;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView) parent;
		SlotAdapter adapter = (SlotAdapter) lv.getAdapter();

		SaveSlot slot = (SaveSlot) adapter.getItem(position);
		if (slot.valid) {
			menu.selectedSlot = slot.slot;
			// The selection is stored before updateButtonStates runs.
			menu.updateButtonStates();

			// The detail fields copy the text already shown in the tapped row instead of reading
			// the save again.
			CharSequence slotStr = ((TextView) view.findViewById(R.id.save_slot)).getText();
			CharSequence dateStr = ((TextView) view.findViewById(R.id.save_date)).getText();
			CharSequence infoStr = ((TextView) view.findViewById(R.id.save_info)).getText();

			((TextView) menu.findViewById(R.id.save_slot_detail)).setText(slotStr);
			((TextView) menu.findViewById(R.id.save_date_detail)).setText(dateStr);
			((TextView) menu.findViewById(R.id.save_info_detail)).setText(infoStr);

			((LinearLayout) menu.findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
			// Switches the animator to child 1 only after the detail fields are filled and
			// state_drive is hidden.
			menu.viewAnimator.setDisplayedChild(1);
		} else {
			// Invalid slots get a non-cancelable Yes/No dialog whose Yes button hands the slot and
			// adapter to StateDeleteConfirmListener.
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setMessage(menu.getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false)
					.setPositiveButton("Yes", new StateDeleteConfirmListener(this, slot, adapter))
					.setNegativeButton("No", new StateDeleteCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
