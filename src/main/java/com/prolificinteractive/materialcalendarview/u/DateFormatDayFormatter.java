/*
 * Formats a CalendarDay as its day-of-month number, without padding, using the default locale
 * captured when the formatter is created.
 */
package com.prolificinteractive.materialcalendarview.u;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatDayFormatter implements DayFormatter {
    private final DateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());

    public DateFormatDayFormatter() {
    }

    public String format(CalendarDay day) {
        return this.dateFormat.format(day.getDate());
    }
}
