/*
 * Maps the external display dialog choice to Settings2.extDisplayMode and shows the matching
 * option text. It shows the restart message when the mode changes between 0 and a non-zero value.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class ExtDisplayListener implements DialogInterface.OnClickListener {
	final Settings settings;
	final String[] options;

	ExtDisplayListener(Settings settings, String[] options) {
		super();
		this.settings = settings;
		this.options = options;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int oldMode = Settings2.extDisplayMode;
		switch (which) {
		case 1:
			Settings2.extDisplayMode = 1;
			break;
		case 2:
			Settings2.extDisplayMode = 2;
			break;
		// Any index other than 1 or 2, including a negative one, selects mode 0.
		default:
			Settings2.extDisplayMode = 0;
			break;
		}
		// The label is updated only when options holds an entry for the new mode.
		if ((options != null) && (Settings2.extDisplayMode >= 0 && Settings2.extDisplayMode < options.length))
			((TextView) settings.findViewById(R.id.set_selection_extdisplay)).setText(options[Settings2.extDisplayMode]);

		// switching the external display on or off needs a restart
		if (oldMode != Settings2.extDisplayMode) {
			// Changing between modes 1 and 2 shows no message; only a change to or from 0 does.
			if (oldMode == 0) {
				String toast = settings.getResources().getString(R.string.str_set_restart_req);
				settings.showMessage(toast);
			} else if (Settings2.extDisplayMode == 0) {
				String toast = settings.getResources().getString(R.string.str_set_restart_req);
				settings.showMessage(toast);
			}
		}
	}
}
