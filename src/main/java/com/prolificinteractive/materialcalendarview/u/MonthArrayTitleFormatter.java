package com.prolificinteractive.materialcalendarview.u;

import android.text.SpannableStringBuilder;

import com.prolificinteractive.materialcalendarview.CalendarDay;

public class MonthArrayTitleFormatter implements TitleFormatter {
    private final CharSequence[] monthLabels;

    /**
     * At least 12 labels are required; any beyond the twelfth are never read.
     */
    public MonthArrayTitleFormatter(CharSequence[] labels) {
        if (labels == null) {
            throw new IllegalArgumentException("Label array cannot be null");
        } else if (labels.length < 12) {
            throw new IllegalArgumentException("Label array is too short");
        } else {
            this.monthLabels = labels;
        }
    }

    @Override
    public CharSequence format(CalendarDay day) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Indexes labels with day.getMonth(), so it must fall in 0 to 11 for this to work, and
        // appends day.getYear() after a space.
        builder.append(this.monthLabels[day.getMonth()]).append(" ").append(String.valueOf(day.getYear()));
        return builder;
    }
}
