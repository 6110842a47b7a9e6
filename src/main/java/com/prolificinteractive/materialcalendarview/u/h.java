package com.prolificinteractive.materialcalendarview.u;

public interface h {
    h a_4 = new b(e.b.b.b.a.b());

    /**
     * dayOfWeek follows the Calendar values 1 to 7.
     */
    CharSequence a(int dayOfWeek);
}
