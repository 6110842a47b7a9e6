/*
 * Gives today's cell a background drawable chosen by ReminderConfig.dayTheme. shouldDecorate
 * compares each day against local midnight of the current date, and decorate applies the drawable
 * held since the last updateDrawable call.
 */
package com.pellania.reminder.decorators;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

/**
 * Decorate today with a background drawable
 */
public class TodayDecorator implements DayViewDecorator {

    private Drawable drawable;

    public TodayDecorator(Context context) {
        updateDrawable(context);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Today is re-read on every call, so after midnight the next date matches without
        // rebuilding the decorator.
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        // set(y, m, d, h, m, s) leaves the millisecond of the current time in place. Zeroing it is
        // needed, or the exact-instant comparison below would fail by up to 999 ms.
        cal.set(Calendar.MILLISECOND, 0);

        // The match is exact to the millisecond, so a day matches only when day.getCalendar() is
        // at local midnight in the same time zone.
        return cal.getTimeInMillis() == day.getCalendar().getTimeInMillis();
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(drawable);
    }

    /**
     * One Drawable instance is shared by every cell it decorates.
     */
    public void updateDrawable(Context context) {
        if (ReminderConfig.dayTheme) {
            drawable = context.getResources().getDrawable(R.drawable.bg_today_light);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.bg_today);
        }
    }
}
