/*
 * Maps fast-forward dialog items 0 to 5 straight to Settings2.fastForwardMode and shows the
 * matching speed string, from str_set_ffwd_50 through str_set_ffwd_unlimited.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class FastForwardListener implements DialogInterface.OnClickListener {
	final Settings settings;

	/**
	 * The Settings activity is kept only to look up the speed label view.
	 */
	FastForwardListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The item index equals the stored mode; an index outside 0-5 matches no case and leaves
		// both the mode and the label unchanged.
		switch (which) {
		case 0:
			Settings2.fastForwardMode = 0;
			((TextView) settings.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50);
			break;
		case 1:
			Settings2.fastForwardMode = 1;
			((TextView) settings.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150);
			break;
		case 2:
			Settings2.fastForwardMode = 2;
			((TextView) settings.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200);
			break;
		case 3:
			Settings2.fastForwardMode = 3;
			((TextView) settings.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300);
			break;
		case 4:
			Settings2.fastForwardMode = 4;
			((TextView) settings.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400);
			break;
		case 5:
			Settings2.fastForwardMode = 5;
			((TextView) settings.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited);
			break;
		}
	}
}
