/*
 * Passes the chosen sound latency level to Settings.setSoundLatency and shows the matching low,
 * medium, high or very high label.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

class SoundLatencyListener implements DialogInterface.OnClickListener {
	final Settings settings;

	SoundLatencyListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			settings.setSoundLatency(0);
			((TextView) settings.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low);
			break;
		case 1:
			settings.setSoundLatency(1);
			((TextView) settings.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med);
			break;
		case 3:
			settings.setSoundLatency(3);
			((TextView) settings.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi);
			break;
		// Item 2 and any unexpected index both select level 2, so setSoundLatency only ever
		// receives a value from 0 to 3.
		default:
			settings.setSoundLatency(2);
			((TextView) settings.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
			break;
		}
	}
}
