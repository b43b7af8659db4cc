/*
 * Applies the keymap choice through Settings2.selectKeymap. It then sets the enabled state, text
 * colour and labels of the three keymap buttons and of the keymap name field to match.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class KeymapSelectListener implements DialogInterface.OnClickListener {
	final Settings settings;

	KeymapSelectListener(Settings settings) {
		super();
		this.settings = settings;
	}

	/**
	 * Every branch sets the enabled state and colour of all three buttons and rewrites the name
	 * field, so nothing from an earlier selection carries over.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// item 0 selects no keymap, items 1-3 select keymaps 0-2
		int set = -1;
		// Item 0 and any other unmatched index leave set at -1.
		switch (which) {
		case 1:
			set = 0;
			break;
		case 2:
			set = 1;
			break;
		case 3:
			set = 2;
			break;
		}

		// The selection runs before the refresh below, so Settings2.keymapEnabled and keymapName
		// are read after selectKeymap has run.
		Settings2.selectKeymap(set);
		// With no keymap, the config button is usable only if Settings2.keymapEnabled is true;
		// the extra and name buttons are always greyed out, using the same colour with alpha 0x55.
		if (set == -1) {
			if (Settings2.keymapEnabled) {
				((Button) settings.findViewById(R.id.btn_inputconfig)).setEnabled(true);
				((Button) settings.findViewById(R.id.btn_inputconfig)).setTextColor(0xfffffffe);
				((Button) settings.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap_show);
			} else {
				((Button) settings.findViewById(R.id.btn_inputconfig)).setEnabled(false);
				((Button) settings.findViewById(R.id.btn_inputconfig)).setTextColor(0x55fffffe);
				((Button) settings.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
			}
			((Button) settings.findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
			((Button) settings.findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55fffffe);
			((Button) settings.findViewById(R.id.btn_inputname)).setEnabled(false);
			((Button) settings.findViewById(R.id.btn_inputname)).setTextColor(0x55fffffe);
			((TextView) settings.findViewById(R.id.set_selection_keymapid)).setText(Settings2.keymapName);
		} else {
			((Button) settings.findViewById(R.id.btn_inputconfig)).setEnabled(true);
			((Button) settings.findViewById(R.id.btn_inputconfig)).setTextColor(0xfffffffe);
			((Button) settings.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
			((Button) settings.findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
			((Button) settings.findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xfffffffe);

			// A keymap without a stored name keeps the config and extra buttons active but
			// disables renaming and shows the str_set_keymapnull text.
			if (Settings2.getKeymapName(set) == null) {
				((Button) settings.findViewById(R.id.btn_inputname)).setEnabled(false);
				((Button) settings.findViewById(R.id.btn_inputname)).setTextColor(0x55fffffe);
				((TextView) settings.findViewById(R.id.set_selection_keymapid)).setText(R.string.str_set_keymapnull);
			} else {
				((Button) settings.findViewById(R.id.btn_inputname)).setEnabled(true);
				((Button) settings.findViewById(R.id.btn_inputname)).setTextColor(0xfffffffe);
				((TextView) settings.findViewById(R.id.set_selection_keymapid)).setText(Settings2.getKeymapName(set));
			}
		}
	}
}
