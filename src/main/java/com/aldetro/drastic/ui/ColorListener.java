/*
 * Stores the picked colour index in Settings2 and repaints the swatch on the settings screen with
 * that palette colour.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class ColorListener implements DialogInterface.OnClickListener {
	final Settings settings;

	ColorListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Out-of-range indices fall back to 0, so which = -1 selects the first palette colour.
		which = (which < 0) || (which >= Settings.colorPalette.length) ? 0 : which;
		Settings2.colorIndex = which;
		settings.findViewById(R.id.set_selection_color).setBackgroundColor(Settings.colorPalette[which]);
		dialog.dismiss();
	}
}
