/*
 * Formats a CalendarDay as a title with the full standalone month name and four-digit year, in the
 * default locale taken at construction.
 */
package com.prolificinteractive.materialcalendarview.u;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatTitleFormatter implements TitleFormatter {
    private final DateFormat dateFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

    public DateFormatTitleFormatter() {
    }

    @Override
    public CharSequence format(CalendarDay day) {
        return dateFormat.format(day.getDate());
    }
}
