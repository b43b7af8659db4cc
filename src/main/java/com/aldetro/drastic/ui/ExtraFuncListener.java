/*
 * Assigns one entry of set_extra_funcs to the extra function slot at index and shows its name in
 * the TextView whose id is viewId. The string array is read again on every click.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class ExtraFuncListener implements DialogInterface.OnClickListener {
	final Settings settings;
	final int index;
	final int viewId;

	ExtraFuncListener(Settings settings, int index, int viewId) {
		super();
		this.settings = settings;
		this.index = index;
		this.viewId = viewId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String[] items = settings.getResources().getStringArray(R.array.set_extra_funcs);

		// Out-of-range selections change neither Settings2.extraFuncs nor the label.
		if ((items != null) && (which >= 0) && (which < items.length)) {
			Settings2.extraFuncs[index] = which;
			((TextView) settings.findViewById(viewId)).setText(items[which]);
		}
	}
}
