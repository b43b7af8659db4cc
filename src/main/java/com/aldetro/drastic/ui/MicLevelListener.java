/*
 * Saves the chosen microphone level index to Settings2.micLevel and shows the matching
 * set_mic_level_items entry.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class MicLevelListener implements DialogInterface.OnClickListener {
	final Settings settings;

	MicLevelListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String[] items = settings.getResources().getStringArray(R.array.set_mic_level_items);

		// The level is the item's position; indices outside the array leave the setting and the
		// label untouched.
		if ((items != null) && (which >= 0) && (which < items.length)) {
			Settings2.micLevel = which;
			((TextView) settings.findViewById(R.id.set_selection_miclevel)).setText(items[which]);
		}
	}
}
