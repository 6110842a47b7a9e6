/*
 * Colors the text of Monday-to-Friday days that fall in one chosen month and leaves weekends and
 * other months alone. shouldDecorate copies each CalendarDay into one reused Calendar and reads
 * its month and weekday from it. setMonth picks the month, and updateColor picks the theme color.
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
 * Decorate the weekdays of the selected month
 */
public class CurrentMonthDecorator implements DayViewDecorator {
    /**
     * This is scratch state reused by every shouldDecorate call to avoid allocating a Calendar per
     * day, so calls on one instance must not overlap.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Zero-based Calendar month, November until setMonth is called.
     */
    private int month = Calendar.NOVEMBER;
    /**
     * The field is static, so all instances share one color, and updateColor on any instance,
     * including a new one's constructor, recolors them all.
     */
    private static int color;

    public CurrentMonthDecorator(Context context) {
        updateColor(context);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(calendar);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // For example, a Saturday in the chosen month gives false, a Wednesday in the chosen month
        // gives true, and a Wednesday in the next month gives false.
        return (calendar.get(Calendar.MONTH) == month && weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new ForegroundColorSpan(color));
    }

    /**
     * Expects a zero-based Calendar.MONTH value, where Calendar.JANUARY is 0. Passing a one-based
     * month such as 3 for March would mark April.
     */
    public void setMonth(int month) {
        this.month = month;
    }

    public void updateColor(Context context) {
        if (ReminderConfig.dayTheme) {
            color = ContextCompat.getColor(context, R.color.black_text_primary);
        } else {
            color = ContextCompat.getColor(context, R.color.yellow_light);
        }
    }
}
