/*
 * Stores the date picked in a date dialog as a millisecond timestamp for the custom date setting,
 * and shows it in the device's short date format.
 */
package com.aldetro.drastic.ui;

import android.app.DatePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class CustomDateListener
  implements DatePickerDialog.OnDateSetListener
{
  final Settings settings;
  
  CustomDateListener(Settings settings)
  {
    this.settings = settings;
  }
  
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
  {
    // Keep the year within 2000..2037
    if (year < 2000) {
      year = 2000;
    }
    try
    {
      // Example: a pick of 2050 becomes 2037, and a pick of 1990 was already raised to 2000 above.
      year = Math.min(year, 2037);
      Calendar calendar = Calendar.getInstance(Locale.getDefault());
      // The time of day is set to 00:00 on the picked day in the default time zone. Seconds and
      // milliseconds keep the current time's values from getInstance.
      calendar.set(year, month, dayOfMonth, 0, 0);
      // An exception from any step in this try is dropped without notice.
      Settings2.customDateMillis = calendar.getTimeInMillis();
      ((TextView)this.settings.findViewById(R.id.set_selection_custom_date)).setText(DateFormat.getDateFormat(this.settings.getApplicationContext()).format(new Date(Settings2.customDateMillis)));
    }
    catch (Exception e) {}
  }
}
