/*
 * Turns the frame skip dialog choice into Settings2.frameSkipMode and enables the frame skip seek
 * bar only for the manual and auto choices.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class FrameSkipListener implements DialogInterface.OnClickListener {
	final Settings settings;

	FrameSkipListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Item order differs from the stored values: item 0 (none) stores 1 and disables the seek
		// bar, item 1 (manual) stores 2, and item 2 (auto) stores 0.
		switch (which) {
		case 0:
			Settings2.frameSkipMode = 1;
			((SeekBar) settings.findViewById(R.id.sb_fs_value)).setEnabled(false);
			((TextView) settings.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
			break;
		case 1:
			Settings2.frameSkipMode = 2;
			((SeekBar) settings.findViewById(R.id.sb_fs_value)).setEnabled(true);
			((TextView) settings.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
			break;
		case 2:
			Settings2.frameSkipMode = 0;
			((SeekBar) settings.findViewById(R.id.sb_fs_value)).setEnabled(true);
			((TextView) settings.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
			break;
		}
	}
}
