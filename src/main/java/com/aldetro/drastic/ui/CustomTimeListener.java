/*
 * Converts the picker's hour and minute into milliseconds since midnight and adds them to the
 * stored custom date before formatting the result with the device's time format.
 */
package com.aldetro.drastic.ui;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stores the picked time as an offset from Settings2.customDateMillis and shows the resulting time
 * on the settings screen.
 */
class CustomTimeListener implements TimePickerDialog.OnTimeSetListener {
	final Settings settings;

	CustomTimeListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Exceptions are swallowed, and Settings2.customTimeMillis may already be updated when the
		// label is not.
		try {
			// Minutes since midnight, e.g. 13:30 gives 13*60+30 = 810, and 810*60*1000 =
			// 48,600,000 ms.
			int offset = (hourOfDay * 60) + minute;
			Settings2.customTimeMillis = ((offset * 60) * 1000);
			long time = Settings2.customDateMillis + Settings2.customTimeMillis;
			Calendar timeStamp = Calendar.getInstance(Locale.getDefault());
			timeStamp.setTimeInMillis(time);
			((TextView) settings.findViewById(R.id.set_selection_custom_time))
					.setText(DateFormat.getTimeFormat(settings.getApplicationContext()).format(
							new Date(timeStamp.getTimeInMillis())));
		} catch (Exception e) {
		}
	}
}
