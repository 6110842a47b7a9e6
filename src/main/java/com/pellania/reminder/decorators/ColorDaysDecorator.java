/*
 * Marks a set of calendar days with a small colored dot in a MaterialCalendarView. The calendar
 * asks shouldDecorate for each day and calls decorate only for days in the set. setDates replaces
 * the set and updateColor replaces the color; each change applies only when the calendar next runs
 * its decorators.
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
 * Decorate several days with a dot of the given color
 */
public class ColorDaysDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> days;
    private int color;

    public ColorDaysDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        // The dates are copied into a HashSet, so each contains check is a hash lookup and later
        // changes to the caller's collection do not change which days are marked.
        this.days = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The dot radius is 5. The color is read when decorate runs, so an updateColor call
        // affects days decorated after it.
        view.addSpan(new DotSpan(5f, color));
    }

    /**
     * We're changing the dates
     *
     * @param dates Collection of dates to add dot to
     */
    public void setDates(Collection<CalendarDay> dates) {
        // The old set is replaced, not merged, so days missing from the new collection lose their
        // dot.
        this.days = new HashSet<>(dates);
    }

    /**
     * Overwrites the constructor's color with a disabled-text color chosen by
     * ReminderConfig.dayTheme.
     */
    public void updateColor(Context context) {
        if (ReminderConfig.dayTheme) {
            color = ContextCompat.getColor(context, R.color.black_text_disabled);
        } else {
            color = ContextCompat.getColor(context, R.color.white_text_disabled);
        }
    }
}
