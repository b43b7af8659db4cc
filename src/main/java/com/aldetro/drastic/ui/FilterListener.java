/*
 * Maps filter dialog items 0 to 4 directly to Settings2.filterMode and shows the corresponding
 * filter name string on the settings screen.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class FilterListener implements DialogInterface.OnClickListener {
	final Settings settings;

	/**
	 * The activity is kept only for looking up the filter label view.
	 */
	FilterListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Indices outside 0-4 fall through the switch, so the stored mode and the label keep their
		// previous values.
		switch (which) {
		case 0:
			Settings2.filterMode = 0;
			((TextView) settings.findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fnone);
			break;
		case 1:
			Settings2.filterMode = 1;
			((TextView) settings.findViewById(R.id.set_selection_filter)).setText(R.string.str_set_flinear);
			break;
		case 2:
			Settings2.filterMode = 2;
			((TextView) settings.findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fs2x);
			break;
		case 3:
			Settings2.filterMode = 3;
			((TextView) settings.findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fh2x);
			break;
		case 4:
			Settings2.filterMode = 4;
			((TextView) settings.findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fquilez);
			break;
		}
	}
}
