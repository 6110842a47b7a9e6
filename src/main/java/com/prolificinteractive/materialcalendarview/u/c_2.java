package com.prolificinteractive.materialcalendarview.u;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Labels a day with its day of month without padding, e.g. "5".
 */
public class c_2 implements e_2 {
    /**
     * SimpleDateFormat keeps state, so one instance shouldn't be used from several threads.
     */
    private final DateFormat b = new SimpleDateFormat("d", Locale.getDefault());

    public c_2() {
    }

    public String a(CalendarDay day) {
        return this.b.format(day.getDate());
    }
}
