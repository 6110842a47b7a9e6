/*
 * Holds one reminder note: its text, tag, colour, background and sound choices, its scheduled date
 * and time kept as separate year, month, day, hour and minute fields, and a repeat code. The
 * scheduling methods turn those fields into a Calendar, roll an overdue repeating reminder forward
 * to its next future time, and store the new date through the NoteRepository. Other methods write
 * single columns of the "note" table through the shared database handles on MainActivity,
 * reopening them first when they are null or closed. Display helpers build date, time, repeat,
 * ringtone and theme-colour values for the UI. A whole reminder can be packed into one delimited
 * string and rebuilt from it.
 */
package com.pellania.reminder;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pellania.reminder.notification.NotificationBroadcastReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Each instance owns its own NoteRepository, built from the context passed to the constructor, and
 * reads and writes the database by row id; -1 keeps it from touching the stored state in activate
 * and deactivate.
 */
public class Reminder
{
    /**
     * Database row id; -1 means the reminder has no stored row, so activate and deactivate skip
     * the state update.
     */
    private int id = -1;
    private String title = "";
    /**
     * Repeat code: the first character selects the kind ('x' none, 'h' hours, 'd' days, 'w' weeks,
     * 'm' months, 'y' years, 'e' chosen weekdays) and the rest is a number, e.g. "d2" for every
     * two days, or for 'e' a comma list of Calendar.DAY_OF_WEEK numbers such as "e2,4,6".
     */
    private String repeat = "x";
    private String tag = "";
    private boolean enabled = true;
    private String ringtoneUri = "";
    private String customRingtone = "";
    private int backgroundIndex = 0;
    /**
     * 1 while the reminder is active and 0 after deactivate; isActive tests for exactly 1.
     */
    private int state = 1;
    /**
     * 1 selects customRingtone as the sound, any other value the notification sound path; see
     * isCustomSound.
     */
    private int customSoundFlag = 0;
    /**
     * 1 while a notification is marked as pending in the database, 0 otherwise;
     * isPendingNotification refreshes it from the stored row.
     */
    private int awaiting = 0;
    /**
     * Time of the last notification in epoch milliseconds; getLastNotiText shows nothing unless it
     * is above 0.
     */
    private long lastNotiMillis = -1;
    private long createdMillis = -1;
    private int color = -1;
    /**
     * Date and time parts as Calendar fields: month is zero based (0 is January), hour uses the
     * 24-hour clock, and -1 in any of them means unset, which makes getScheduledMillis return -1.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;
    private int hour = -1;
    private int minute = -1;
    private String body = "";
    private Spannable styledText;
    private Context context;
    /**
     * Used to set and dismiss alarms and to store a changed date after advanceSchedule.
     */
    private NoteRepository scheduler;



    /**
     * Builds an empty reminder with every field at its default, so it has no date until the
     * setters or setDate helpers fill it in.
     */
    public Reminder (Context context)
    {
        this.context = context;
        scheduler = new NoteRepository(context);
    }



    /**
     * Marks the reminder active, rolls an overdue repeating date forward, arms the alarm only when
     * the resulting time is still ahead, and then stores state 1 for a saved row.
     */
    public void activate()
    {
        state = 1;

        // Si cumple con ciertos criterios, organizarla
        advanceSchedule();

        // Organiza nota solo si se cumple con ciertos criterios
        if (state == 1 && isUpcoming())
        {
            // The true flag is passed through to NoteRepository.setAlarm unchanged.
            scheduler.setAlarm(this, true);
        }

        // Guardar
        if (id >= 0)
        {
            // Si la base es nula o está cerrada
            if (MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen() == false)
            {
                // Reopens the shared helper and writable database when another part of the app has
                // closed them, so the update below has a handle to write with.
                MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

                if (MainActivity.databaseHelper != null)
                    MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
            }

            ContentValues values = new ContentValues();
            values.put("state", state);
            // Updates only the "state" column of the row whose _ID matches this id; other columns
            // stay as stored.
            MainActivity.writableDatabase.update("note", values, "_ID" + "=" + "'" + id + "'", null);
        }
    }



    /**
     * Adds amount days to the scheduled date until it lies after the current instant, then copies
     * the result back into the date and time fields. Example: scheduled three days ago at 09:00
     * with amount 2 gives one step to tomorrow at 09:00. The reminder needs a complete date,
     * because getScheduledCalendar returns null without one.
     */
    public void advanceDays (int amount)
    {
        Calendar calendar = getScheduledCalendar();

        // A do-while always moves at least one step, so a date that is already in the future still
        // advances by amount.
        do
        {
            calendar.add(Calendar.DAY_OF_MONTH, amount);
        }
        while (calendar.getTimeInMillis() < System.currentTimeMillis());

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }



    /**
     * Rolls a repeating reminder whose time has passed forward to the first occurrence after now,
     * keeping its hour and minute, and then stores the date. A reminder with repeat 'x' is left
     * alone; any other repeat writes the date through the scheduler even when nothing moved.
     */
    void advanceSchedule()
    {
        // Only the first character of the repeat code is read here, so repeat must not be empty.
        if (repeat.charAt(0) != 'x')
        {
            // Obtiene la fecha y la redondea, para que los segundos en 0 sean igual al repetir y a la calendar
            Calendar now = Calendar.getInstance();
            // Seconds and milliseconds are cleared because scheduled times are stored only to the
            // minute, so a reminder due in the current minute is not treated as past.
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            // Si la nota es más vieja que ahora
            if (this.getScheduledMillis() < now.getTimeInMillis())
            {
                // Si repite cada x, calcula la cantidad
                int amount = 0;

                // The 'e' code carries a weekday list instead of a count, so only the other kinds
                // parse a number from the rest of the code.
                if (repeat.charAt(0) != 'e')
                {
                    try
                    {
                        amount = Integer.parseInt(repeat.substring(1));
                    }
                    catch (Exception e)
                    {
                        // A count that is not a number stops here, which also skips the date
                        // update at the end.
                        return;
                    }
                }

                // Avanza en el tiempo según sea el caso
                Calendar calendar = getScheduledCalendar();
                // Without a complete date there is nothing to move, and the method returns before
                // storing anything.
                if (calendar == null) return;

                switch (repeat.charAt(0)) {
                // Jumps by whole repeat periods: the month gap between now and the scheduled date
                // is rounded up to a multiple of amount. Example: scheduled 15 March, now 20 July,
                // code "m3": the gap is 4 months, ceil(4 / 3) is 2, so 6 months are added, giving
                // 15 September.
                case 'm':
                    int yearsInMonths = (now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)) * 12;
                    int monthGap = now.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) + yearsInMonths;

                    calendar.add(Calendar.MONTH, (int) Math.ceil((monthGap * 1.0f) / amount) * amount);

                    // Blindar la calendar para no dejarlo en bucle
                    if (calendar.getTimeInMillis() < now.getTimeInMillis())
                    {
                        do
                        {
                            calendar.add(Calendar.MONTH, amount);
                        }
                        while (calendar.getTimeInMillis() < System.currentTimeMillis());
                    }

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                    break;

                // Same approach by years. Example: scheduled 10 May 2020, now 1 June 2023, "y1": a
                // gap of 3 gives 10 May 2023, still before now, so the loop below steps once more
                // to 10 May 2024.
                case 'y':
                    calendar.add(Calendar.YEAR, (int) Math.ceil((now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)) * 1.0f / amount) * amount);
                    // Blindar la calendar para no dejarlo en bucle
                    if (calendar.getTimeInMillis() < now.getTimeInMillis())
                    {
                        do
                        {
                            calendar.add(Calendar.YEAR, amount);
                        }
                        while (calendar.getTimeInMillis() < System.currentTimeMillis());
                    }

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                    break;

                // Measures the elapsed hours as a fraction and rounds up to a multiple of amount.
                // Example: 5.5 hours overdue with "h2" gives ceil(2.75) times 2, so 6 hours are
                // added.
                case 'h':
                    double elapsedHours = 1.0f * (now.getTimeInMillis() - calendar.getTimeInMillis())/ (60 * 60 * 1000);
                    int hours = (int) Math.ceil(elapsedHours / amount) * amount;

                    // Unlike the other cases, the loop repeats the whole computed jump rather than
                    // one period, and it runs at least once.
                    do
                    {
                        calendar.add(Calendar.HOUR_OF_DAY, hours);
                    }
                    while (calendar.getTimeInMillis() < System.currentTimeMillis());

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                    break;

                // Weeks are measured in milliseconds (604,800,000 per week, which still fits in an
                // int) and added as days. Example: 10 days overdue with "w1" gives ceil(1.43) = 2,
                // so 14 days are added.
                case 'w':
                    double elapsedWeeks = 1.0f * (now.getTimeInMillis() - calendar.getTimeInMillis())/ (1000 * 60 * 60 * 24 * 7);

                    calendar.add(Calendar.DAY_OF_MONTH, (int) Math.ceil(elapsedWeeks / amount) * 7 * amount);
                    // Blindar la calendar para no dejarlo en bucle
                    if (calendar.getTimeInMillis() < now.getTimeInMillis())
                    {
                        do
                        {
                            calendar.add(Calendar.DAY_OF_MONTH, amount * 7);
                        }
                        while (calendar.getTimeInMillis() < System.currentTimeMillis());
                    }

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                    break;

                // Elapsed days are counted in milliseconds and rounded up to a multiple of amount.
                // Example: scheduled 1 January 09:00, now 6 January 10:00, "d2": about 5.04 days,
                // ceil(2.52) is 3, so 6 days are added, giving 7 January 09:00.
                case 'd':
                    double elapsedDays = (1.0f * (now.getTimeInMillis() - calendar.getTimeInMillis())/ (1000 * 60 * 60 * 24));

                    calendar.add(Calendar.DAY_OF_MONTH, (int) Math.ceil(elapsedDays / amount) * amount);
                    // Blindar la calendar para no dejarlo en bucle
                    if (calendar.getTimeInMillis() < now.getTimeInMillis())
                    {
                        do
                        {
                            calendar.add(Calendar.DAY_OF_MONTH, amount);
                        }
                        while (calendar.getTimeInMillis() < System.currentTimeMillis());
                    }

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                    break;

                // Chosen weekdays cannot be advanced by a fixed step, so the next listed weekday
                // is computed from today instead.
                case 'e':
                    scheduleNextWeekday();
                    break;
                }
            }

            // Guarda
            scheduler.updateNoteDate(this);
        }
    }



    /**
     * Same as advanceDays but in steps of amount hours. Example: scheduled two and a half hours
     * ago with amount 1 moves three hours, to half an hour from now.
     */
    public void advanceHours (int amount)
    {
        Calendar calendar = getScheduledCalendar();

        do
        {
            calendar.add(Calendar.HOUR_OF_DAY, amount);
        }
        while (calendar.getTimeInMillis() < System.currentTimeMillis());

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }



    /**
     * Same as advanceDays but in steps of amount months; Calendar clamps the day when a month is
     * shorter, e.g. 31 January plus one month becomes 28 or 29 February.
     */
    public void advanceMonths (int amount)
    {
        Calendar calendar = getScheduledCalendar();

        do
        {
            calendar.add(Calendar.MONTH, amount);
        }
        while (calendar.getTimeInMillis() < System.currentTimeMillis());

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }



    /**
     * Same as advanceDays but in steps of amount weeks, so the weekday and time stay the same.
     */
    public void advanceWeeks (int amount)
    {
        Calendar calendar = getScheduledCalendar();

        do
        {
            calendar.add(Calendar.WEEK_OF_YEAR, amount);
        }
        while (calendar.getTimeInMillis() < System.currentTimeMillis());

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }



    /**
     * Same as advanceDays but in steps of amount years; 29 February moves to 28 February in a year
     * that is not a leap year.
     */
    public void advanceYears (int amount)
    {
        Calendar calendar = getScheduledCalendar();

        do
        {
            calendar.add(Calendar.YEAR, amount);
        }
        while (calendar.getTimeInMillis() < System.currentTimeMillis());

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }



    /**
     * Sets awaiting to 0 both in memory and in the "awaiting" column of this row.
     */
    public void clearAwaiting()
    {
        // Si la base es nula o está cerrada
        if (MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen() == false)
        {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

            if (MainActivity.databaseHelper != null)
                MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        awaiting = 0;
        ContentValues values = new ContentValues();
        values.put("awaiting", awaiting);

        // Desmarca awaiting en disco
        MainActivity.writableDatabase.update("note", values, "_ID" + "=" + "'" + id + "'", null);
    }



    /**
     * Zeroes the date fields but keeps hour and minute; hasDate then returns false because it
     * needs year and day above 0, while getScheduledMillis only rejects negative values.
     */
    public void clearDate()
    {
        year = 0;
        month = 0;
        day = 0;
    }



    /**
     * Sets the state to 0 and asks the scheduler to dismiss the note before storing the state for
     * a saved row.
     */
    public void deactivate()
    {
        state = 0;
        scheduler.dismissNote(this);

        if (id >= 0)
        {
            // Si la base es nula o está cerrada
            if (MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen() == false)
            {
                MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

                if (MainActivity.databaseHelper != null)
                    MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
            }

            ContentValues values = new ContentValues();
            values.put("state", state);
            MainActivity.writableDatabase.update("note", values, "_ID" + "=" + "'" + id + "'", null);
        }
    }



    public void disable()
    {
        enabled = false;
    }



    public String getBody()
    {
        return body;
    }



    /**
     * Returns the in-memory flag only; isPendingNotification is the method that rereads it from
     * the database.
     */
    int getAwaiting()
    {
        return awaiting;
    }



    void setAwaiting (int awaiting)
    {
        this.awaiting = awaiting;
    }



    public int getDay()
    {
        return day;
    }



    public int getHour()
    {
        return hour;
    }



    public int getMinute()
    {
        return minute;
    }



    public String getRepeat()
    {
        return repeat;
    }



    public int getId()
    {
        return id;
    }



    public String getTag()
    {
        return tag;
    }



    /**
     * Formats the time as hour:minute, padding only the minute. Example: hour 9 and minute 5 give
     * "9:05", and 14:30 gives "14:30"; any unset part gives "--:--".
     */
    public String getTimeText()
    {
        if (hour == -1 || minute == -1)
            return "--:--";
        else
        {
            String text = hour + ":" + minute;

            // Agrega un 0 a los minutos
            if (minute >= 0 && minute < 10)
                text = hour + ":0" + minute;

            return text;
        }
    }



    /**
     * Chooses between two label strings: R.string.at_sing only when the time is valid and the hour
     * is 1 or 13, otherwise R.string.at. The && binds before ||, so the test reads "millis < 0 or
     * (hour is neither 13 nor 1)".
     */
    private String getTimeLabel (long scheduledMillis)
    {
        if (scheduledMillis < 0 || hour != 13 && hour != 1)
            return context.getString(R.string.at);
        else return context.getString(R.string.at_sing);
    }



    public Context getContext()
    {
        return context;
    }



    /**
     * Formats day/month/year with the month shown one based, e.g. day 7, month 0, year 2024 gives
     * "7/1/2024"; any unset part gives "--/--/--".
     */
    public String getDateText()
    {
        if (year == -1 || month == -1 || day == -1)
            return "--/--/--";
        else
            return (day + "/" + (month + 1) + "/" + year);
    }



    /**
     * Builds the schedule line shown for the reminder, or "" when it has no date or its day is
     * already past. Dates within a week become relative words such as today, tomorrow or the next
     * weekday; 'e' codes are described by their weekdays; other repeating codes get their repeat
     * description added in parentheses.
     */
    public String getDisplayText()
    {
        boolean noteIsAhead = false;

        Calendar now = Calendar.getInstance();
        Calendar calendar = getScheduledCalendar();

        // Verifica si la nota debe sonar hoy o más adelante
        if (calendar != null)
        {
            // Both calendars are cut to midnight so the test compares days only: a reminder for
            // earlier today still counts as ahead.
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (calendar.getTimeInMillis() >= now.getTimeInMillis()) noteIsAhead = true;
        }

        if (noteIsAhead == false)
            return "";

        String result = "";

        if (repeat == null)
            result = ("");
        else
        {
            result = getDateText() + " " + getTimeText();

            long scheduledMillis = getScheduledMillis();

            // Si es de tipo específico y tiene calendario valido
            if (repeat.charAt(0) != 'e' && scheduledMillis >= 0)
            {
                String time = getTimeText();

                long reminderMilliseconds = getScheduledMillis();

                Calendar alarmCalendar = Calendar.getInstance();
                alarmCalendar.setTimeInMillis(reminderMilliseconds);

                alarmCalendar.set(Calendar.HOUR_OF_DAY, 0);
                alarmCalendar.set(Calendar.MINUTE, 0);
                alarmCalendar.set(Calendar.SECOND, 0);
                alarmCalendar.set(Calendar.MILLISECOND, 0);

                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                int daysUntilAlarm = -1;
                // The day count below only runs when the alarm day is today or later; otherwise it
                // stays -1 and the plain date text is kept.
                long millisecondsUntilAlarm = alarmCalendar.getTimeInMillis() - today.getTimeInMillis();
                if (millisecondsUntilAlarm >= 0)
                {
                    daysUntilAlarm = 0;

                    // Counts calendar days one at a time rather than dividing milliseconds, so a
                    // daylight-saving shift inside the range cannot change the count.
                    while (today.before(alarmCalendar))
                    {
                        today.add(Calendar.DATE, 1);
                        daysUntilAlarm += 1;
                    }
                }

                if (daysUntilAlarm == 0)
                {
                    result = context.getString(R.string.today) + " " + getTimeLabel(reminderMilliseconds) + " " + time;
                }
                else if (daysUntilAlarm == 1)
                {
                    result = context.getString(R.string.tomorrow) + " " + getTimeLabel(reminderMilliseconds) + " " + time;
                }
                else if (daysUntilAlarm == 2)
                {
                    result = context.getString(R.string.after_tomorrow) + " " + getTimeLabel(reminderMilliseconds) + " " + time;
                }
                else if (daysUntilAlarm > 2 && daysUntilAlarm <= 7)
                {
                    // The weekday name is taken from today plus the day count. Example: on a
                    // Monday with an alarm four days ahead this gives Friday's name, passed as the
                    // argument of R.string.next.
                    Calendar weekdayCalendar = Calendar.getInstance();
                    weekdayCalendar.add(Calendar.DAY_OF_WEEK, daysUntilAlarm);
                    String weekday = weekdayCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

                    result = context.getString(R.string.next, weekday) + " " + getTimeLabel(reminderMilliseconds) + " " + time;
                }
            }

            // Si es personalizado
            if (repeat.charAt(0) == 'e')
            {
                String time = getTimeText();

                // The three named groups (every day, weekends, weekdays) use their description as
                // is; any other set of days gets the R.string.every prefix.
                if (repeat.matches("e1,2,3,4,5,6,7"))
                    result = getRepeatDescription() + " " + getTimeLabel(getScheduledMillis()) + " " + time;
                else if (repeat.matches("e1,7"))
                    result = getRepeatDescription() + " " + getTimeLabel(getScheduledMillis()) + " " + time;
                else if (repeat.matches("e2,3,4,5,6"))
                    result = getRepeatDescription() + " " + getTimeLabel(getScheduledMillis()) + " " + time;
                else result = context.getString(R.string.every) + " " + getRepeatDescription() + " " + getTimeLabel(getScheduledMillis()) + " " + time;
            }

            // Si repite
            if (repeat.charAt(0) != 'x' && repeat.charAt(0) != 'e')
                result += " (" + getRepeatDescription() + ")";
        }

        // Si resulta en negativo lo palmas
        if (result.length() > 0 && result.charAt(0) == '-')
            result = "";

        return result;
    }



    /**
     * Returns the Ringtone that would sound for this reminder. With a custom sound it uses
     * customRingtone, filling it with the default alarm sound when empty. Otherwise, from Android
     * O on it uses the sound of the app's notification channel, and below O it uses ringtoneUri,
     * filling it with the default notification sound when empty.
     */
    public Ringtone getRingtone()
    {
        if (isCustomSound())
        {
            if (customRingtone.length() > 0)
                return RingtoneManager.getRingtone(context, Uri.parse(customRingtone));

            else
                customRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();

            return RingtoneManager.getRingtone(context, Uri.parse(customRingtone));
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From Android O on, the sound of a notification belongs to its channel, so the
            // channel's sound is read instead of this reminder's own ringtoneUri.
            NotificationChannel myChannel = NotificationBroadcastReceiver.ensureNotificationChannel(context);

            if (myChannel == null)
            {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                return RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
            }

            return RingtoneManager.getRingtone(context, myChannel.getSound());
        }
        else
        {
            if (ringtoneUri.length() > 0)
                return RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));

            else
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

            return RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
        }
    }



    /**
     * Returns ringtoneUri when RingtoneManager can open it, and otherwise replaces it with the
     * default notification sound and returns that; an empty value is replaced the same way, so the
     * result is never the empty string.
     */
    public String getRingtoneUri()
    {
        // Si la notificación tiene tono
        if (ringtoneUri.length() > 0)
        {
            // A null Ringtone is taken as a URI that no longer resolves, for example a removed
            // sound file.
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));

            if (ringtone != null)
                return ringtoneUri;
            else
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

            return ringtoneUri;
        }

        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

        return ringtoneUri;
    }



    /**
     * Returns a display name for the sound that getRingtone would use, falling back to
     * R.string.default_tone when no Ringtone can be opened or its title cannot be read.
     */
    public String getRingtoneTitle()
    {
        // Genera el título del sonido
        String contentText = context.getString(R.string.default_tone);

        if (isCustomSound())
        {
            if (customRingtone.equals(""))
                customRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();

            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(customRingtone));

            if (ringtone != null) {
                // Reading the title of a sound in shared storage can throw SecurityException when
                // storage access has not been granted.
                try
                {
                    contentText = ringtone.getTitle(context);
                }
                catch (SecurityException e)
                {
                    // The permission request casts context to Activity, so this path needs a
                    // reminder built with an Activity context; 123 is the request code the
                    // Activity will receive in its result callback.
                    boolean granted = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;

                    if (granted == false) {
                        // Get the permission
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
                        // When the permission is granted but the title still could not be read,
                        // contentText keeps the R.string.default_tone value it started with.
                        contentText = context.getString(R.string.default_tone);
                    }
                }
            }
            else
                contentText = context.getString(R.string.default_tone);
        }
        else
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel myChannel = NotificationBroadcastReceiver.ensureNotificationChannel(context);

                if (myChannel == null)
                {
                    return context.getString(R.string.default_tone);
                }

                Uri sound = myChannel.getSound();
                Ringtone ringtone = RingtoneManager.getRingtone(context, sound);

                // This return skips the extension stripping at the end of the method, so the
                // channel sound title is shown exactly as RingtoneManager gives it.
                return ringtone.getTitle(context);
            }
            else
            {
                if (ringtoneUri.equals(""))
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));

                if (ringtone != null)
                {
                    try
                    {
                        contentText = ringtone.getTitle(context);
                    }
                    catch (SecurityException e)
                    {
                        boolean granted = ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;

                        if (granted == false) {
                            // Get the permission
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
                            contentText = context.getString(R.string.default_tone);
                        }
                    }
                }
                else
                    contentText = context.getString(R.string.default_tone);
            }
        }

        // Le quita la extensión al tono
        return contentText.replaceFirst("[.][^.]+$", "");
    }



    /**
     * Builds epoch milliseconds for the stored date at the start of its minute, or -1 when any
     * part is negative. Calendar is lenient by default, so out-of-range parts roll over, e.g.
     * month 1 and day 30 in 2023 gives 2 March 2023.
     */
    public long getScheduledMillis()
    {
        if (year < 0 || month < 0 || day < 0 || hour < 0 || minute < 0)
            return -1;
        else
        {
            // getInstance starts from the current instant in the default time zone, so every field
            // not set here, including seconds, must be overwritten for a repeatable result.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar.getTimeInMillis();
        }
    }



    /**
     * Wraps getScheduledMillis in a fresh Calendar, returning null instead of -1; callers may
     * change the returned copy freely, since the stored fields stay untouched.
     */
    public Calendar getScheduledCalendar()
    {
        long millis = getScheduledMillis();

        if (millis >= 0)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar;
        }
        else
            return null;
    }



    /**
     * Turns the repeat code into readable text. For 'm', 'y', 'h', 'w' and 'd' the number after
     * the prefix picks the singular word when it is 1 and is passed as the argument of an "every
     * x" string otherwise; a number that does not parse makes Integer.parseInt throw
     * NumberFormatException. For 'e' the weekday list is named, and any other prefix gives
     * R.string.no_repetition.
     */
    public String getRepeatDescription()
    {
        if (repeat.charAt(0) == 'm')
        {
            if (Integer.parseInt(repeat.substring(1)) == 1)
                return (context.getString(R.string.monthly));
            else
                return (context.getString(R.string.every_x_months, repeat.substring(1)));
        }
        else if (repeat.charAt(0) == 'y')
        {
            if (Integer.parseInt(repeat.substring(1)) == 1)
                return (context.getString(R.string.yearly));
            else
                return (context.getString(R.string.every_x_years, repeat.substring(1)));
        }
        else if (repeat.charAt(0) == 'h')
        {
            if (Integer.parseInt(repeat.substring(1)) == 1)
                return (context.getString(R.string.hourly));
            else
                return (context.getString(R.string.every_x_hours, repeat.substring(1)));
        }
        else if (repeat.charAt(0) == 'w')
        {
            if (Integer.parseInt(repeat.substring(1)) == 1)
                return (context.getString(R.string.weekly));
            else
                return (context.getString(R.string.every_x_weeks, repeat.substring(1)));
        }
        else if (repeat.charAt(0) == 'd')
        {
            if (Integer.parseInt(repeat.substring(1)) == 1)
                return (context.getString(R.string.daily));
            else
                return (context.getString(R.string.every_x_days, repeat.substring(1)));
        }
        else if (repeat.charAt(0) == 'e')
        {
            // Grupos de días con nombre propio
            if (repeat.matches("e1,7"))
            {
                // matches tests the whole string, and these patterns contain no regex symbols, so
                // each acts as an exact comparison with the code.
                return context.getString(R.string.weekends);
            }
            else if (repeat.matches("e2,3,4,5,6"))
            {
                return context.getString(R.string.weekdays);
            }
            else if (repeat.matches("e1,2,3,4,5,6,7"))
            {
                return context.getString(R.string.everyday);
            }
            // Cualquier otra combinación de días
            else
            {
                // The numbers are Calendar.DAY_OF_WEEK values, 1 for Sunday up to 7 for Saturday.
                String patternString = repeat.substring(1);

                // Reordena el string para que el domingo quede al final
                if (patternString.contains("1") && patternString.length() > 1)
                {
                    // Moves the first entry to the end, which places Sunday last on the assumption
                    // that the list is ascending and Sunday, being 1, comes first. Example:
                    // "1,3,5" becomes "3,5,1".
                    patternString = patternString.substring(2) + "," + patternString.substring(0, 1);
                }

                // Traduce número de día por texto
                StringBuilder sb = new StringBuilder();
                String[] daysgroup = patternString.split(",");

                Calendar calendar = Calendar.getInstance();

                // Si sólo tiene un día
                if (daysgroup.length == 1)
                {
                    // Setting DAY_OF_WEEK and asking for its display name gives the weekday in the
                    // default locale; a single day is shown in full, e.g. "e4" gives Wednesday.
                    calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(daysgroup[0]));
                    String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    sb.append(day);

                    return sb.toString();
                }
                // Si son más días
                else
                {
                    for (String s : daysgroup)
                    {
                        calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(s));
                        // Several days are shortened to their first three letters and joined with
                        // ", ", e.g. "3,5,1" gives "Tue, Thu, Sun" in an English locale.
                        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).substring(0, 3);

                        sb.append(day);
                        sb.append(", ");
                    }

                    // Drops the separator added after the last name.
                    return sb.substring(0, sb.length() - 2);
                }
            }
        }
        else return (context.getString(R.string.no_repetition));
    }



    /**
     * Returns the URI string of the active sound: customRingtone as stored, possibly empty, for a
     * custom sound, otherwise the checked ringtoneUri, which may be replaced with the default
     * notification sound on the way.
     */
    public String getSoundUri()
    {
        if (isCustomSound())
        {
            return customRingtone;
        }
        else
        {
            return getRingtoneUri();
        }
    }



    public String getTitle()
    {
        return title;
    }



    public String getCustomRingtone()
    {
        return customRingtone;
    }



    /**
     * Formats lastNotiMillis like getDateText and getTimeText, e.g. "7/1/2024 9:05", or returns ""
     * while no notification time is stored (0 or -1).
     */
    public String getLastNotiText()
    {
        String result = "";

        if (lastNotiMillis > 0)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastNotiMillis);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);

            String datePart = day + "/" + (month + 1) + "/" + year;
            String timePart = hour + ":" + min;

            // Agrega un 0 a los minutos
            if (min >= 0 && min < 10)
                timePart = hour + ":0" + min;

            result = datePart + " " + timePart;
        }

        return result;
    }



    public int getTextColor()
    {
        return color;
    }



    public Spannable getStyledText()
    {
        return styledText;
    }



    /**
     * Maps the stored text colour to the variant for the current theme: with
     * ReminderConfig.dayTheme set, night colours become their day equivalents, and otherwise day
     * colours are mapped back. Colours outside both lists come back unchanged, so the stored value
     * does not have to match the theme.
     */
    public int getThemedColor()
    {
        // Si está en día
        if (ReminderConfig.dayTheme)
        {
            // Pasa los colores de noche a sus equivalentes de día
            if (color == ContextCompat.getColor(context, R.color.white))
                return ContextCompat.getColor(context, R.color.white_day);

            else if (color == ContextCompat.getColor(context, R.color.gray_day))
                return ContextCompat.getColor(context, R.color.black);

            else if (color == ContextCompat.getColor(context, R.color.blue))
                return ContextCompat.getColor(context, R.color.dark_blue);

            else if (color == ContextCompat.getColor(context, R.color.bluish))
                return ContextCompat.getColor(context, R.color.dark_bluish);

            else if (color == ContextCompat.getColor(context, R.color.green))
                return ContextCompat.getColor(context, R.color.dark_green);

            else if (color == ContextCompat.getColor(context, R.color.pink))
            {
                // Pink has three day variants, chosen by the current day background: fuchsia on
                // the pink or blue background, light pink on black, and pink2 on any other.
                if ((getBackgroundResId() == R.drawable.bg_pink_day) || (getBackgroundResId() == R.drawable.bg_blue_day))
                    return ContextCompat.getColor(context, R.color.fuchsia);

                else if (getBackgroundResId() == R.drawable.bg_black_day)
                    return ContextCompat.getColor(context, R.color.light_pink);

                else return ContextCompat.getColor(context, R.color.pink2);
            }

            else if (color == ContextCompat.getColor(context, R.color.red))
                return ContextCompat.getColor(context, R.color.dark_red);

            else if (color == ContextCompat.getColor(context, R.color.yellow))
                return ContextCompat.getColor(context, R.color.dark_yellow);

            else return color;
        }
        else
        {
            // Pasa los colores de día a sus equivalentes de noche
            if (color == ContextCompat.getColor(context, R.color.white_day))
                return ContextCompat.getColor(context, R.color.white);

            else if (color == ContextCompat.getColor(context, R.color.black))
                return ContextCompat.getColor(context, R.color.gray_day);

            else if (color == ContextCompat.getColor(context, R.color.dark_blue))
                return ContextCompat.getColor(context, R.color.blue);

            else if (color == ContextCompat.getColor(context, R.color.dark_bluish))
                return ContextCompat.getColor(context, R.color.bluish);

            else if (color == ContextCompat.getColor(context, R.color.dark_green))
                return ContextCompat.getColor(context, R.color.green);

            else if (color == ContextCompat.getColor(context, R.color.fuchsia) || color == ContextCompat.getColor(context, R.color.pink2) || color == ContextCompat.getColor(context, R.color.light_pink))
                return ContextCompat.getColor(context, R.color.pink);

            else if (color == ContextCompat.getColor(context, R.color.dark_red))
                return ContextCompat.getColor(context, R.color.red);

            else if (color == ContextCompat.getColor(context, R.color.dark_yellow))
                return ContextCompat.getColor(context, R.color.yellow);

            else return color;
        }
    }



    /**
     * Returns a translucent hint colour matching the stored colour, or 0 when the colour is not in
     * the list. For black and for white in the day theme, the result also depends on whether the
     * day background for backgroundIndex is the black one.
     */
    public int getTransHintColor()
    {
        int color2 = getTextColor();

        if (color2 == ContextCompat.getColor(context, R.color.bluish))
            return ContextCompat.getColor(context, R.color.bluish_trans_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.pink))
            return ContextCompat.getColor(context, R.color.pink_trans_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.green))
            return ContextCompat.getColor(context, R.color.green_trans_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.yellow))
            return ContextCompat.getColor(context, R.color.yellow_trans_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.blue))
            return ContextCompat.getColor(context, R.color.blue_trans_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.red))
            return ContextCompat.getColor(context, R.color.red_trans_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.black))
        {
            // Uses getDayBackgroundRes directly, so the day background is checked even when the
            // night theme is on.
            return (getDayBackgroundRes(backgroundIndex) == R.drawable.bg_black_day) ?
                    ContextCompat.getColor(context, R.color.white_trans_hint) : ContextCompat.getColor(context, R.color.gray);
        }
        else if (color2 == ContextCompat.getColor(context, R.color.white))
        {
            if (ReminderConfig.dayTheme)
                return (getDayBackgroundRes(backgroundIndex) == R.drawable.bg_black_day) ?
                        ContextCompat.getColor(context, R.color.white_trans_hint) : ContextCompat.getColor(context, R.color.white_semi_trans);

            return ContextCompat.getColor(context, R.color.white_trans_hint);
        }

        else return 0;
    }



    /**
     * Picks the grey for the active theme.
     */
    public int getGrayColor()
    {
        // Si está en día
        if (ReminderConfig.dayTheme)
            return context.getResources().getColor(R.color.gray_day);
        else
            return context.getResources().getColor(R.color.gray);
    }



    /**
     * Returns the hint colour paired with the stored text colour, or 0 for a colour not listed;
     * pink again depends on the current background, as in getThemedColor.
     */
    public int getHintColor()
    {
        int color2 = getTextColor();

        if (color2 == ContextCompat.getColor(context, R.color.bluish))
            return ContextCompat.getColor(context, R.color.dark_bluish_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.pink))
        {
            if ((getBackgroundResId() == R.drawable.bg_pink_day) || (getBackgroundResId() == R.drawable.bg_blue_day))
                return ContextCompat.getColor(context, R.color.fuchsia_hint);

            else if (getBackgroundResId() == R.drawable.bg_black_day)
                return ContextCompat.getColor(context, R.color.light_pink_hint);

            else return ContextCompat.getColor(context, R.color.pink2_hint);
        }

        else if (color2 == ContextCompat.getColor(context, R.color.green))
            return ContextCompat.getColor(context, R.color.dark_green_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.yellow))
            return ContextCompat.getColor(context, R.color.dark_yellow_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.blue))
            return ContextCompat.getColor(context, R.color.dark_blue_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.red))
            return ContextCompat.getColor(context, R.color.dark_red_hint);

        else if (color2 == ContextCompat.getColor(context, R.color.black))
        {
            return ContextCompat.getColor(context, R.color.white_trans_hint);
        }
        else if (color2 == ContextCompat.getColor(context, R.color.white))
        {
            return ContextCompat.getColor(context, R.color.gray);
        }

        else return 0;
    }



    long getCreatedMillis()
    {
        return createdMillis;
    }



    public int getBackgroundIndexValue()
    {
        return backgroundIndex;
    }



    public void setBackgroundIndex (int backgroundIndex)
    {
        this.backgroundIndex = backgroundIndex;
    }



    /**
     * Maps a background index to its night drawable. Index 8 and every index not listed, including
     * the default 0, fall to the white opaque background.
     */
    public int getBackgroundRes (int index)
    {
        switch(index)
        {
            case 1:
                return R.drawable.bg_bluish;

            case 2:
                return R.drawable.bg_blue;

            case 3:
                return R.drawable.bg_pink;

            case 4:
                return R.drawable.bg_green;

            case 5:
                return R.drawable.bg_white;

            case 6:
                return R.drawable.bg_yellow;

            case 7:
                return R.drawable.bg_red;

            case 9:
                return R.drawable.bg_black;

            case 10:
                return R.drawable.bg_black_opaque;

            default:
                return R.drawable.bg_white_opaque;
        }
    }



    /**
     * Day counterpart of getBackgroundRes with the same indexes, so 0, 8 and unknown values give
     * the white opaque day background.
     */
    public int getDayBackgroundRes (int index)
    {
        switch (index)
        {
            case 1:
                return R.drawable.bg_bluish_day;

            case 2:
                return R.drawable.bg_blue_day;

            case 3:
                return R.drawable.bg_pink_day;

            case 4:
                return R.drawable.bg_green_day;

            case 5:
                return R.drawable.bg_white_day;

            case 6:
                return R.drawable.bg_yellow_day;

            case 7:
                return R.drawable.bg_red_day;

            case 9:
                return R.drawable.bg_black_day;

            case 10:
                return R.drawable.bg_black_opaque_day;

            default:
                return R.drawable.bg_white_opaque_day;
        }
    }



    /**
     * The grey background of an inactive reminder, for the current theme.
     */
    public int getBackgroundDrawable()
    {
        if (ReminderConfig.dayTheme)
        {
            return R.drawable.bg_gray_day;
        }
        else
        {
            return R.drawable.bg_gray;
        }
    }



    /**
     * Picks the background drawable for the current theme from backgroundIndex.
     */
    public int getBackgroundResId()
    {
        if (ReminderConfig.dayTheme)
        {
            return getDayBackgroundRes(backgroundIndex);
        }
        else
        {
            return getBackgroundRes(backgroundIndex);
        }
    }



    /**
     * Needs year and day above 0, so both the -1 unset values and the zeros left by clearDate
     * count as no date.
     */
    public boolean hasDate()
    {
        if (year > 0 && month >= 0 && day > 0)
        {
            return true;
        }
        return false;
    }



    public boolean hasTime()
    {
        if (hour == -1 || minute == -1)
        {
            return false;
        }
        return true;
    }



    /**
     * Only -1 counts as missing here, so a day of 0 set by clearDate still returns true.
     */
    public boolean hasDay()
    {
        if (day == -1)
        {
            return false;
        }
        return true;
    }



    /**
     * Any code other than 'x', including the 'e' weekday list, counts as a repeat.
     */
    public boolean hasRepeat()
    {
        return repeat.charAt(0) != 'x';
    }



    public boolean isEnabled()
    {
        return enabled;
    }



    public boolean isActive()
    {
        return state == 1;
    }



    int getState()
    {
        return state;
    }



    /**
     * Splits what follows the prefix on commas; for "x" this gives a single empty string, not an
     * empty array.
     */
    public String[] getRepeatDays()
    {
        String pattern = repeat.substring(1);
        return pattern.split(",");
    }



    public boolean isCurrentColorCompatible()
    {
        return isColorCompatible(getBackgroundResId(), color);
    }



    /**
     * Tells whether a text colour can be used on a background for the current theme. In the day
     * theme only the listed pairs pass, such as green, white, yellow or bluish on the lighter
     * backgrounds, and red or pink on red and black. In the night theme only black qualifies, on
     * any background except white opaque.
     */
    public boolean isColorCompatible (int backgroundResId, int color)
    {
        // Si está en día
        if (ReminderConfig.dayTheme)
        {
            if (
                    (
                     color == ContextCompat.getColor(context, R.color.green)
                             || color == ContextCompat.getColor(context, R.color.white)
                             || color == ContextCompat.getColor(context, R.color.yellow)
                             || color == ContextCompat.getColor(context, R.color.bluish)
                            )

                            &&

                            (
                             backgroundResId == R.drawable.bg_yellow_day
                             || backgroundResId == R.drawable.bg_blue_day
                             || backgroundResId == R.drawable.bg_bluish_day
                             || backgroundResId == R.drawable.bg_white_day
                             || backgroundResId == R.drawable.bg_green_day
                            )
                  )
            {
                return true;
            }

            else if (color == ContextCompat.getColor(context, R.color.green) && backgroundResId == R.drawable.bg_pink_day)
            {
                return true;
            }
            else if (color == ContextCompat.getColor(context, R.color.red) && (backgroundResId == R.drawable.bg_red_day) )
            {
                return true;
            }
            // Si es rosado
            else if (color == ContextCompat.getColor(context, R.color.pink))
            {
                // When pink does not match these backgrounds, control falls through to the
                // separate if below, which still accepts pink on the black day background.
                if ( (backgroundResId == R.drawable.bg_red_day) || (backgroundResId == R.drawable.bg_pink_day) || (backgroundResId == R.drawable.bg_blue_day) )
                {
                    return true;
                }
            }
            // Si es rosado o rojo en un fondo negro
            if ((color == ContextCompat.getColor(context, R.color.pink) || color == ContextCompat.getColor(context, R.color.red)) && (backgroundResId == R.drawable.bg_black_day))
            {
                return true;
            }
            // Si es blanco y tiene blanco de fondo
            else if (
                        color == ContextCompat.getColor(context, R.color.white) &&
                                (
                                 backgroundResId == R.drawable.bg_white_day
                                 || backgroundResId == R.drawable.bg_white_opaque_day
                                )
                    )
            {
                return true;
            }
            else
                return false;
        }
        // Si está en noche
        else
        {
            if (color == ContextCompat.getColor(context, R.color.black) && backgroundResId != R.drawable.bg_white_opaque)
            {
                return true;
            }
            else
                return false;
        }
    }



    public boolean isCustomDays()
    {
        return repeat != null && repeat.charAt(0) == 'e';
    }



    public boolean isCustomSound()
    {
        return customSoundFlag == 1;
    }



    /**
     * Rereads the awaiting flag from the stored row, overwriting the field, then reports true only
     * when it is 1, the reminder is active and its time is not after the start of the current
     * minute.
     */
    public boolean isPendingNotification()
    {
        // Si la base de datos no está abierta o está nula, recuperarla
        if (MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen() == false)
        {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

            if (MainActivity.databaseHelper != null)
                MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        // Lee las notas
        String[] projection = {"awaiting"};
        // The id is compared as a quoted value; when no row matches, moveToFirst fails and the
        // in-memory awaiting value is kept.
        String selection = "_ID" + "=" + "'" + id + "'";

        Cursor cursor = MainActivity.readableDatabase.query(
                "note",  // The table to query
                projection,            // The array of columns to return (pass null to get all)
                selection,             // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                  // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                awaiting = cursor.getInt(cursor.getColumnIndexOrThrow("awaiting"));
            }
            cursor.close();
        }

        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        boolean result = true;

        // A time in the current minute is not after the rounded now, so it already counts as due.
        if (awaiting != 1 || !isActive() || getScheduledMillis() > now.getTimeInMillis())
            result = false;

        return result;
    }



    /**
     * Rolls a repeating date forward first, then reports whether the reminder is active and still
     * ahead; isUpcoming calls advanceSchedule again, so a repeating reminder stores its date twice
     * here.
     */
    boolean shouldRescheduleAlarm()
    {
        advanceSchedule();
        return state == 1 && isUpcoming();
    }



    /**
     * Compares the scheduled day with today by cutting both calendars to midnight; false when the
     * date is incomplete.
     */
    public boolean isToday()
    {
        Calendar now = Calendar.getInstance();
        Calendar calendar = this.getScheduledCalendar();

        // Verifica si es válido
        if (calendar == null) return false;

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (now.getTimeInMillis() == calendar.getTimeInMillis()) return true;

        return false;
    }



    /**
     * Advances an overdue repeating reminder first, so a repeating reminder with a complete date
     * comes back as upcoming. The comparison is strict: at 10:15:40 the reference is 10:15:00, so
     * a reminder at 10:15 is not upcoming while one at 10:16 is.
     */
    public boolean isUpcoming()
    {
        advanceSchedule();

        Calendar tolerated = Calendar.getInstance();
        tolerated.set(Calendar.SECOND, 0);
        tolerated.set(Calendar.MILLISECOND, 0);

        return getScheduledMillis() > tolerated.getTimeInMillis();
    }



    /**
     * Sets the state in memory only; activate is the method that also stores it and arms the
     * alarm.
     */
    public void markActive()
    {
        this.state = 1;
    }



    /**
     * Sets awaiting to 1 in memory and in this row's "awaiting" column, reopening the writable
     * database first when needed.
     */
    public void markAwaiting()
    {
        // Si la base es nula o está cerrada
        if (MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen() == false)
        {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

            if (MainActivity.databaseHelper != null)
                MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        awaiting = 1;

        ContentValues values = new ContentValues();
        values.put("awaiting", awaiting);

        // Marca awaiting en disco
        MainActivity.writableDatabase.update("note", values, "_ID" + "=" + "'" + id + "'", null);
    }



    public void markCreatedNow ()
    {
        this.createdMillis = Calendar.getInstance().getTimeInMillis();
    }



    /**
     * Stores -1 in the last_noti column but leaves lastNotiMillis unchanged; a closed or missing
     * database handle is reopened first, and any exception from the update is caught and ignored.
     */
    public void resetLastNoti()
    {
        // Si la base es nula o está cerrada
        if (MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen() == false)
        {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

            if (MainActivity.databaseHelper != null)
                MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("last_noti", -1);
        try
        {
            MainActivity.writableDatabase.update("note", values, "_ID" + "=" + "'" + id + "'", null);
        }
        catch (Exception e) {}
    }



    /**
     * Moves the date to the next listed weekday at the stored hour and minute. Today is chosen
     * only when it is listed and its time is still ahead; otherwise the search starts from
     * tomorrow and wraps from Saturday to Sunday. A reminder without a time gets the current time
     * first.
     */
    public void scheduleNextWeekday()
    {
        // Si no es personalizado, salir
        if (this.repeat.charAt(0) != 'e')
            return;

        // Calcula el proximo día de notificación
        // Si falta la hora, asignar la hora actual
        if (!hasTime())
        {
            setTimeToNow();
        }

        String patternString = repeat.substring(1);
        int left_days = 0;

        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_WEEK);

        String[] daysgroup = patternString.split(",");
        // Slot n - 1 holds n for each listed day and 0 otherwise, so days[d - 1] != 0 tests
        // whether weekday d is in the pattern.
        int[] days = {0, 0, 0, 0, 0, 0, 0};

        // Parsea el texto a ints y los pone en el array
        for (String s : daysgroup)
        {
            // Each entry must be a number from 1 to 7; any other value throws from parseInt or
            // from the array index.
            int num = Integer.parseInt(s);
            days[num - 1] = num;
        }

        // Si hoy hay que notificar
        if (days[today - 1] != 0)
        {
            // Encuentra qué faltan hasta la hora
            Calendar calendarB = Calendar.getInstance();
            calendarB.set(Calendar.HOUR_OF_DAY, hour);
            calendarB.set(Calendar.MINUTE, minute);

            // Borra segundos y ms
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendarB.set(Calendar.SECOND, 0);
            calendarB.set(Calendar.MILLISECOND, 0);

            // Si ahora es antes que la hora
            if (calendar.before(calendarB))
            {
                left_days = 0;
            }
            // Si ahora es depués que la hora
            else
            {
                // Si hoy es el último día de la semana
                if (today == 7)
                {
                    // Saturday is 7, so it wraps to index 0, which is Sunday's slot, before the
                    // search.
                    today = 0;
                }

                left_days = 1;

                // Encuentra cuantos días faltan
                while (today < 7 && days[today] == 0)
                {
                    left_days++;

                    // Wraps from Saturday's slot back to Sunday's; the left_days bound stops the
                    // wrapping after about three weeks, so the loop ends even when no slot is set.
                    if (today == 6 && left_days < 20)
                        today = -1;

                    today++;
                }
            }
        }
        // Si no, encuentre qué faltan hasta el proximo día
        else
        {
            // Today is not listed, so the nearest candidate is tomorrow and the same forward
            // search is used.
            left_days = 1;

            // Si hoy es el último día de la semana
            if (today == 7)
            {
                today = 0;
            }

            // Encuentra cuantos días faltan
            while (today < 7 && days[today] == 0)
            {
                left_days++;

                if (today == 6 && left_days < 20)
                    today = -1;

                today++;
            }
        }

        Log.i("Reminder", "Arriving to captureNextDateToNotify, left_days = " + left_days);

        Calendar calendarA = Calendar.getInstance();
        // Adding to DAY_OF_WEEK moves the date by whole days and carries into the month and year,
        // just as adding to DATE would.
        calendarA.add(Calendar.DAY_OF_WEEK, left_days);
        calendarA.set(Calendar.HOUR_OF_DAY, hour);
        calendarA.set(Calendar.MINUTE, minute);

        // Lo establece en la fecha
        year = calendarA.get(Calendar.YEAR);
        month = calendarA.get(Calendar.MONTH);
        day = calendarA.get(Calendar.DAY_OF_MONTH);
        hour = calendarA.get(Calendar.HOUR_OF_DAY);
        minute = calendarA.get(Calendar.MINUTE);
    }



    public void setBody (String body)
    {
        this.body = body;
    }



    void setTime(long createdMillis)
    {
        this.createdMillis = createdMillis;
    }



    public void setTextColor (int color)
    {
        this.color = color;
    }



    public void setAlarmTone (String ringtone)
    {
        customRingtone = ringtone;
    }



    /**
     * Sets the date seven days ahead and gives it the current time only when hour is unset; an
     * existing hour and minute are kept.
     */
    public void setDateInOneWeek()
    {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, 7);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Si falta la hora asignarle la actual
        if (hour == -1)
        {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
    }



    /**
     * Sets the date and time to exactly one day from now, replacing any stored time.
     */
    public void setDateTomorrow()
    {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, 1);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }



    /**
     * Puts the date on today and makes sure the time is not already past: a time before the
     * current minute moves up to the current minute, and a missing time is set to now. Example: at
     * 14:30:45 a note for 14:10 becomes 14:30, while one for 14:30 keeps its time because equal is
     * not earlier.
     */
    public void setDateToToday()
    {
        // Establecer fecha actual
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);

        if (hour != -1)
        {
            Calendar tolerated = Calendar.getInstance();
            tolerated.set(Calendar.SECOND, 0);
            tolerated.set(Calendar.MILLISECOND, 0);
            // Para prevenir el cambio de la hora si se está muy cerca de la hora y se pulsa para guardar
            Calendar noteTC = Calendar.getInstance();
            noteTC.set(Calendar.YEAR, year);
            noteTC.set(Calendar.MONTH, month);
            noteTC.set(Calendar.DAY_OF_MONTH, day);
            noteTC.set(Calendar.HOUR_OF_DAY, hour);
            noteTC.set(Calendar.MINUTE, minute);
            noteTC.set(Calendar.SECOND, 0);
            noteTC.set(Calendar.MILLISECOND, 0);

            long noteTCMS = noteTC.getTimeInMillis();
            long toleratedMS = tolerated.getTimeInMillis();

            // Si la hora de la nota es anterior que el tiempo tolerado
            if (noteTCMS < toleratedMS)
            {
                // Entonces establezca la hora nueva
                hour = tolerated.get(Calendar.HOUR_OF_DAY);
                minute = tolerated.get(Calendar.MINUTE);
            }
        }
        else
        {
            // Si la nota no tiene hora establezca la actual
            Calendar current = Calendar.getInstance();
            hour = current.get(Calendar.HOUR_OF_DAY);
            minute = current.get(Calendar.MINUTE);
        }
    }



    public void setDay(int day)
    {
        this.day = day;
    }



    public void setHour (int hour)
    {
        this.hour = hour;
    }



    public void setId(int id)
    {
        this.id = id;
    }



    void setLastNoti (long millis)
    {
        lastNotiMillis = millis;
    }



    public void setMinute (int min)
    {
        this.minute = min;
    }



    public void setMonth(int month)
    {
        this.month = month;
    }



    void setState (int state)
    {
        this.state = state;
    }



    /**
     * Records when the reminder last fired: the earlier of its scheduled time and the start of the
     * current minute, stored in memory and in last_noti. Example: scheduled 09:00 and handled at
     * 09:02:30 stores 09:00; a scheduled time in the future stores the current minute instead.
     */
    public void updateLastNoti()
    {
        // Si la base es nula o está cerrada
        if (MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen() == false)
        {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

            if (MainActivity.databaseHelper != null)
                MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        Calendar calendarNow = Calendar.getInstance();
        calendarNow.set(Calendar.SECOND, 0);
        calendarNow.set(Calendar.MILLISECOND, 0);

        // Asigna la hora de sonar si es antes de ahora
        lastNotiMillis = Math.min(getScheduledMillis(), calendarNow.getTimeInMillis());

        ContentValues values = new ContentValues();
        values.put("last_noti", lastNotiMillis);

        MainActivity.writableDatabase.update("note", values, "_ID" + "=" + "'" + id + "'", null);
    }



    public void setRepetition(String repeat)
    {
        this.repeat = repeat;
    }



    /**
     * Builds an 'e' code from a comma list of Calendar.DAY_OF_WEEK numbers, e.g. "2,4,6" gives
     * "e2,4,6"; the list should be ascending for getRepeatDescription's reordering to work.
     */
    public void setRepeatDays(String daysString)
    {
        this.repeat = "e" + daysString;
    }



    public void setNotificationTone (String ringtone)
    {
        ringtoneUri = ringtone;
    }



    /**
     * Only true stores 1; false stores 0.
     */
    public void setSoundFlagCustom(boolean custom)
    {
        if (custom == true) customSoundFlag = 1;
        else customSoundFlag = 0;
    }



    public int getSoundFlag()
    {
        return customSoundFlag;
    }



    public void setTag(String tag)
    {
        this.tag = tag;
    }



    public void setTitle(String title)
    {
        this.title = title;
    }



    public void setTimeToNow()
    {
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
    }



    /**
     * Stores the raw flag as given; only 1 counts as custom in isCustomSound.
     */
    void setType(int custom) {

        customSoundFlag = custom;
    }



    public void setYear(int year)
    {
        this.year = year;
    }



    public int getYear()
    {
        return year;
    }



    public int getMonth()
    {
        return month;
    }



    /**
     * Packs all 20 persisted fields, in a fixed order, into one string joined by the separator;
     * the packet constructor reads them back by position, so the two orders must stay in step.
     * styledText, context and scheduler are not included.
     */
    @Override
    public String toString()
    {
        // Empaqueta
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(this.id); // id
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.title); // Título
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.repeat); // Repeat
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.tag);  // Etiqueta
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.enabled); // Habilitado
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.ringtoneUri); // Toneuri
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.customRingtone); // toneuri custom
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.backgroundIndex); // Fondo
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.state); // estado_noti
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.customSoundFlag); // sonido_custom
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.awaiting); // notificacion_preparada
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.lastNotiMillis); // ultima_noti
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.createdMillis); // agregado_milis
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.color); // color
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.year); // año
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.month); // mes
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.day); // dia
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.hour); // Hora
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.minute); // Min
        stringBuilder.append("¿_@##_@"); // divisor
        stringBuilder.append(this.body); // body

        return stringBuilder.toString();
    }



    /**
     * Rebuilds a reminder from a string made by toString. A null packet returns before context and
     * scheduler are set, and a packet that does not split into exactly 20 parts leaves every field
     * at its default.
     */
    public Reminder(Context context, String packet)
    {
        if (packet == null) return;

        this.context = context;
        this.scheduler = new NoteRepository(context);

        // Decodifica las notas
        String[] notesArray = packet.split("¿_@##_@", -1);
        int i = 0;

        // Each part is read by position in the same order toString wrote it; a numeric part that
        // does not parse throws NumberFormatException out of the constructor.
        if (notesArray.length == 20)
        {
            id = Integer.parseInt(notesArray[i]);
            i++;
            title = notesArray[i];
            i++;
            repeat = notesArray[i];
            i++;
            tag = notesArray[i];
            i++;
            enabled = Boolean.parseBoolean(notesArray[i]);
            i++;
            ringtoneUri = notesArray[i];
            i++;
            customRingtone = notesArray[i];
            i++;
            backgroundIndex = Integer.parseInt(notesArray[i]);
            i++;
            state = Integer.parseInt(notesArray[i]);
            i++;
            customSoundFlag = Integer.parseInt(notesArray[i]);
            i++;
            awaiting = Integer.parseInt(notesArray[i]);
            i++;
            lastNotiMillis = Long.parseLong(notesArray[i]);
            i++;
            createdMillis = Long.parseLong(notesArray[i]);
            i++;
            color = Integer.parseInt(notesArray[i]);
            i++;
            year = Integer.parseInt(notesArray[i]);
            i++;
            month = Integer.parseInt(notesArray[i]);
            i++;
            day = Integer.parseInt(notesArray[i]);
            i++;
            hour = Integer.parseInt(notesArray[i]);
            i++;
            minute = Integer.parseInt(notesArray[i]);
            i++;
            body = notesArray[i];
        }
    }



    /**
     * True when saving the reminder should arm an alarm: it is active and has a complete date.
     */
    public boolean hasAlarm()
    {
        return isActive() && hasDate();
    }



    /**
     * True when an alarm is to be armed now: the reminder is active and its time is still ahead.
     */
    boolean isAlarmPending()
    {
        return isActive() && isUpcoming();
    }



    /**
     * Clears the awaiting mark before the alarm is armed again, so the stored row is pending anew.
     */
    void prepareAlarm()
    {
        awaiting = 0;
    }



    /**
     * Drops the awaiting mark of a dismissed reminder in memory; the caller cancels its alarm.
     */
    void dismiss()
    {
        awaiting = 0;
    }



    void setSearchPreview(Spannable styledText)
    {
        this.styledText = styledText;
    }



    /**
     * Reads the body column of this row, stores it in the body field and returns it; when no row
     * matches, both become "".
     */
    public String loadBody()
    {
        String[] projection = {"body"};
        String selection = "_ID" + "=" + "'" + id + "'";

        String text = "";

        // Si la base de datos no está abierta o está nula, recuperarla
        if (MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen() == false)
        {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);

            if (MainActivity.databaseHelper != null)
                MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        Cursor cursor = MainActivity.readableDatabase.query(
                "note",  // The table to query
                projection,            // The array of columns to return (pass null to get all)
                selection,             // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                  // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                text = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            }

            cursor.close();
        }

        this.body = text;

        return text;
    }



    /**
     * Splits an epoch time into the date and time fields, dropping seconds; negative values are
     * ignored and leave the fields unchanged, which mirrors the -1 that getScheduledMillis returns
     * for an unset date.
     */
    public void setDate(long millis)
    {
        if (millis < 0) return;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }
}
