package com.prolificinteractive.materialcalendarview.u;

import java.util.Calendar;
import java.util.Locale;

/**
 * Weekday labels from the given Calendar in the default locale.
 */
public class b implements h {
    private final Calendar b;

    public b(Calendar calendar) {
        // Reading a field makes the calendar compute its fields
        calendar.get(7);
        this.b = calendar;
    }

    @Override
    public CharSequence a(int i) {
        // Field 7 is DAY_OF_WEEK; this changes the shared calendar, so calls aren't safe across
        // threads.
        this.b.set(7, i);
        // Style 1 is Calendar.SHORT, giving the abbreviated name.
        return this.b.getDisplayName(7, 1, Locale.getDefault());
    }
}
