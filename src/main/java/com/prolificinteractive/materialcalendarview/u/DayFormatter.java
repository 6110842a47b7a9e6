/*
 * Its DEFAULT formatter renders a CalendarDay as its day-of-month number.
 */
package com.prolificinteractive.materialcalendarview.u;

public interface DayFormatter {
    DayFormatter DEFAULT = new DateFormatDayFormatter();

}
