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
  
  CustomDateListener(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  public void onDateSet(DatePicker paramDatePicker, int paramInt1, int paramInt2, int paramInt3)
  {
    // Keep the year within 2000..2037
    if (paramInt1 < 2000) {
      paramInt1 = 2000;
    }
    try
    {
      // Years above 2037 are clamped: picking 2050 stores 2037, and picking 1999 stores 2000.
      paramInt1 = Math.min(paramInt1, 2037);
      Calendar calendar = Calendar.getInstance(Locale.getDefault());
      // Month is zero-based in both DatePicker and Calendar. The time is set to 00:00, but seconds
      // and milliseconds keep their current values.
      calendar.set(paramInt1, paramInt2, paramInt3, 0, 0);
      Settings2.customDateMillis = calendar.getTimeInMillis();
      ((TextView)this.settings.findViewById(R.id.set_selection_custom_date)).setText(DateFormat.getDateFormat(this.settings.getApplicationContext()).format(new Date(Settings2.customDateMillis)));
    }
    catch (Exception localException) {}
  }
}
