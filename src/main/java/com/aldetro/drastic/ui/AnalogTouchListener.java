/*
 * Handles a choice in the analog touch dialog: item 0 turns analog touch off, items 1 and 2 turn
 * it on in mode 0 or mode 1. Each of these cases also updates the analog touch label on the
 * settings screen.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class AnalogTouchListener implements DialogInterface.OnClickListener {
	final Settings settings;

	AnalogTouchListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Turning analog touch off leaves Settings2.analogTouchMode at its previous value, and any
		// index above 2 changes nothing.
		case 0:
			((TextView) settings.findViewById(R.id.set_selection_analogtouch)).setText(R.string.str_set_analog_off);
			Settings2.analogTouchEnabled = false;
			break;
		case 1:
			Settings2.analogTouchMode = 0;
			((TextView) settings.findViewById(R.id.set_selection_analogtouch)).setText(R.string.str_set_analog_fps);
			Settings2.analogTouchEnabled = true;
			break;
		case 2:
			Settings2.analogTouchMode = 1;
			((TextView) settings.findViewById(R.id.set_selection_analogtouch)).setText(R.string.str_set_analog_stick);
			Settings2.analogTouchEnabled = true;
			break;
		default:
			break;
		}
	}
}
