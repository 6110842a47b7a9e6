package com.prolificinteractive.materialcalendarview.u;

public interface h {
    h a_4 = new b(com.prolificinteractive.materialcalendarview.CalendarUtils.getInstance());

    /**
     * dayOfWeek follows the Calendar values 1 to 7.
     */
    CharSequence a(int dayOfWeek);
}
