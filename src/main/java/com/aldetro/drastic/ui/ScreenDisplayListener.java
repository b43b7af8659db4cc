/*
 * Stores Settings2.extDisplayScreen as 1 for item 1 and 0 for every other item, then shows the
 * matching options entry.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class ScreenDisplayListener implements DialogInterface.OnClickListener {
	final Settings settings;
	final String[] options;

	ScreenDisplayListener(Settings settings, String[] options) {
		super();
		this.settings = settings;
		this.options = options;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 1:
			Settings2.extDisplayScreen = 1;
			break;
		default:
			Settings2.extDisplayScreen = 0;
			break;
		}
		// With a null or too-short options array the setting still changes but the label keeps its
		// old text.
		if (options != null && (Settings2.extDisplayScreen >= 0 && Settings2.extDisplayScreen < options.length)) {
			((TextView) settings.findViewById(R.id.set_selection_extdisplay_screen))
					.setText(options[Settings2.extDisplayScreen]);
		}
	}

}
