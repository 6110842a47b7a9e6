package com.prolificinteractive.materialcalendarview.u;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class d_2 implements g {
    /**
     * "LLLL" is the stand-alone full month name, giving titles such as "March 2024" in the default
     * locale.
     */
    private final DateFormat a = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

    public d_2() {
    }

    @Override
    public CharSequence a(CalendarDay day) {
        return a.format(day.getDate());
    }
}
