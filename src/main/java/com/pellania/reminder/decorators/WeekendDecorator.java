/*
 * Colors the day text of every Saturday and Sunday in any month with a theme color. Each
 * CalendarDay is copied into a reused Calendar to read its weekday.
 */
package com.pellania.reminder.decorators;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

/**
 * Decorate all sundays and saturday
 */
public class WeekendDecorator implements DayViewDecorator {

    /**
     * This is scratch state reused across shouldDecorate calls, so calls on one instance must not
     * overlap.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * The field is static, so all instances share it and the latest updateColor call on any
     * instance wins.
     */
    private static int color;

    public WeekendDecorator(Context context) {
        updateColor(context);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(calendar);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Weekends are fixed as Saturday and Sunday whatever the locale's first day of the week.
        return (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new ForegroundColorSpan(color));
    }

    public void updateColor(Context context) {
        if (ReminderConfig.dayTheme) {
            color = ContextCompat.getColor(context, R.color.colorPrimaryDay);
        } else {
            color = ContextCompat.getColor(context, R.color.pink);
        }
    }
}
