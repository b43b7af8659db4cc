/*
 * Stores the chosen firmware language index in Settings2 and shows its name from the
 * set_fw_languages array.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class LanguageListener implements DialogInterface.OnClickListener {
	final Settings settings;

	LanguageListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String[] items = settings.getResources().getStringArray(R.array.set_fw_languages);

		// Any invalid index falls back to language 1 with a literal "English" label instead of a
		// resource string.
		if ((items != null) && (which >= 0) && (which < items.length)) {
			Settings2.language = which;
			((TextView) settings.findViewById(R.id.set_selection_language)).setText(items[which]);
		} else {
			Settings2.language = 1;
			((TextView) settings.findViewById(R.id.set_selection_language)).setText("English");
		}
	}
}
