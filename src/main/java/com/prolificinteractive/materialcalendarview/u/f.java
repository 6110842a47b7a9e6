package com.prolificinteractive.materialcalendarview.u;

import android.text.SpannableStringBuilder;

import com.prolificinteractive.materialcalendarview.CalendarDay;

public class f implements g {
    private final CharSequence[] a;

    /**
     * At least 12 labels are required; any beyond the twelfth are never read.
     */
    public f(CharSequence[] labels) {
        if (labels == null) {
            throw new IllegalArgumentException("Label array cannot be null");
        } else if (labels.length < 12) {
            throw new IllegalArgumentException("Label array is too short");
        } else {
            this.a = labels;
        }
    }

    @Override
    public CharSequence a(CalendarDay day) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Indexes labels with day.d(), so it must fall in 0 to 11 for this to work, and appends
        // day.e() after a space.
        builder.append(this.a[day.getMonth()]).append(" ").append(String.valueOf(day.getYear()));
        return builder;
    }
}
