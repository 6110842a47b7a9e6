package com.prolificinteractive.materialcalendarview.u;

/**
 * Weekday labels taken from a fixed array of 7 entries.
 */
public class a implements h {
    private final CharSequence[] b;

    public a(CharSequence[] labels) {
        if (labels == null) {
            throw new IllegalArgumentException("Cannot be null");
        } else if (labels.length != 7) {
            throw new IllegalArgumentException("Array must contain exactly 7 elements");
        } else {
            this.b = labels;
        }
    }

    @Override
    public CharSequence a(int i) {
        // i is a 1-based day of week, so 1 reads b[0]; values outside 1 to 7 throw.
        return this.b[i - 1];
    }
}
