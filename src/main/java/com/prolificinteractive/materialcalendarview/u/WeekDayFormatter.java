/*
 * Formats a day of the week, given as a Calendar constant, into display text; DEFAULT formats with
 * the shared CalendarUtils instance.
 */
package com.prolificinteractive.materialcalendarview.u;

public interface WeekDayFormatter {
    WeekDayFormatter DEFAULT = new CalendarWeekDayFormatter(com.prolificinteractive.materialcalendarview.CalendarUtils.getInstance());

    /**
     * dayOfWeek follows the Calendar values 1 to 7.
     */
    CharSequence format(int dayOfWeek);
}
