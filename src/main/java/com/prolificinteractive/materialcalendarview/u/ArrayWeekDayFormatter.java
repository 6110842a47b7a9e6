/*
 * Formats weekday numbers as labels from a fixed seven-element array given to the constructor; the
 * array must be non-null and have exactly seven elements.
 */
package com.prolificinteractive.materialcalendarview.u;

public class ArrayWeekDayFormatter implements WeekDayFormatter {
    private final CharSequence[] weekDayLabels;

    public ArrayWeekDayFormatter(CharSequence[] labels) {
        if (labels == null) {
            throw new IllegalArgumentException("Cannot be null");
        } else if (labels.length != 7) {
            throw new IllegalArgumentException("Array must contain exactly 7 elements");
        } else {
            this.weekDayLabels = labels;
        }
    }

    @Override
    public CharSequence format(int dayOfWeek) {
        // dayOfWeek is 1-based, so 1 reads weekDayLabels[0]; values outside 1 to 7 throw.
        return this.weekDayLabels[dayOfWeek - 1];
    }
}
