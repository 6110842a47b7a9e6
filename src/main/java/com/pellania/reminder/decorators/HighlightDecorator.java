/*
 * Draws an event dot under each day in a set of dates. The dot is red under the day theme and
 * bluish otherwise. The calendar calls shouldDecorate per day, and decorate adds the dot only for
 * members of the set.
 */
package com.pellania.reminder.decorators;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * Decorate several days with a event dot
 */
public class HighlightDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> days;
    private int color;

    public HighlightDecorator(Context context, Collection<CalendarDay> dates) {
        // The color comes from the theme rather than a parameter and is resolved before the day
        // set is built.
        updateColor(context);
        // The dates are copied into a HashSet, so contains is a hash lookup and later changes to
        // the caller's collection are not seen.
        days = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The color is read at decorate time, so a later updateColor recolors days decorated after
        // it.
        view.addSpan(new DotSpan(5, color));
    }

    /**
     * We're changing the dates
     *
     * @param dates Collection of dates to add dot to
     */
    public void setDates(Collection<CalendarDay> dates) {
        // The old set is replaced, not merged.
        this.days = new HashSet<>(dates);
    }

    public void updateColor(Context context) {
        if (ReminderConfig.dayTheme) {
            color = ContextCompat.getColor(context, R.color.red);
        } else {
            color = ContextCompat.getColor(context, R.color.bluish);
        }
    }
}
