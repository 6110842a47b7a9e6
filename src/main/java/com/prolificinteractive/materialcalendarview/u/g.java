package com.prolificinteractive.materialcalendarview.u;

import com.prolificinteractive.materialcalendarview.CalendarDay;

public interface g {

    /**
     * Turns a calendar day into display text.
     */
    CharSequence a(CalendarDay day);
}
