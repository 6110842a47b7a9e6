package com.prolificinteractive.materialcalendarview.u;

import java.util.Calendar;
import java.util.Locale;

/**
 * Weekday labels from the given Calendar in the default locale.
 */
public class CalendarWeekDayFormatter implements WeekDayFormatter {
    private final Calendar calendar;

    public CalendarWeekDayFormatter(Calendar calendar) {
        // Reading a field makes the calendar compute its fields
        calendar.get(Calendar.DAY_OF_WEEK);
        this.calendar = calendar;
    }

    @Override
    public CharSequence format(int dayOfWeek) {
        // This changes the shared calendar, so calls aren't safe across threads.
        this.calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        return this.calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }
}
