/*
 * Stores reminders as rows of the SQLite table "note", reads them back as Reminder objects for
 * lists, calendars and search, and keeps one AlarmManager alarm per reminder in step with the
 * stored rows. Every database method shares the static handles MainActivity.readableDatabase and
 * MainActivity.writableDatabase, and reopens them from NoteDatabaseHelper when they are null or
 * closed, so any caller can run first. Alarms are keyed by the note id: insertNote and updateNote
 * schedule through scheduleAlarm, while updateNote, deleteNote and dismissNote cancel the matching
 * alarm through cancelAlarm first. Separate methods submit recurring background jobs for
 * MyJobService under the tags "daily-checker" and "hourly-checker". describeTimeLeft turns the gap
 * until an alarm into the text of the confirmation toast.
 */
package com.pellania.reminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.widget.Toast;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pellania.reminder.notification.BootCompletedBroadcastReceiver;
import com.pellania.reminder.notification.NotificationBroadcastReceiver;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Each instance is tied to the Context it was built with, which is used for Reminder construction,
 * system services, strings and toasts; getAllNotes and hasNotes are static and take a Context
 * argument instead.
 */
public class NoteRepository {
    private final Context context;
    /**
     * Private "user_preferences" store. In this class it is read and written only for the
     * "staminaWarnShowed" flag in scheduleAlarm.
     */
    private final SharedPreferences preferences;

    /**
     * Opens the preferences once here so scheduleAlarm can read them without another lookup.
     */
    public NoteRepository(Context context){
        this.context = context;
        this.preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Builds the main list by appending the results of five separate queries in a fixed order:
     * active and upcoming, active and past, active and undated, inactive and past or undated, and
     * inactive and upcoming. Callers receive one flat list and can rely on that grouping. Rows
     * whose state is neither 0 nor 1 appear in none of the groups.
     */
    public static ArrayList<Reminder> getAllNotes(Context context){
        // Lazy reopen shared by every database method: a null or closed handle is replaced with a
        // fresh readable database from the helper singleton, and the result is stored in the
        // static field for later calls.
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        // The time is read once, so all five queries use the same cut-off. A note whose date
        // equals ltoday exactly goes to the first group when active (date >=) and to the fourth
        // group when inactive (date <=), so no row is counted twice.
        Calendar today = Calendar.getInstance();
        long ltoday = today.getTimeInMillis();
        ArrayList<Reminder> items = new ArrayList<Reminder>();
        // Leaves out body, tone and alarm_tone, so list items carry only what a list row needs.
        // Use getNote to load a complete reminder.
        String[] columns = new String[]{ "_ID",
                "title",
                "text_color",
                "bg_index",
                "state",
                "type",
                "awaiting",
                "last_noti",
                "date",
                "time",
                "repetition"
        };

        //Active, not outdated
        Cursor cursor = MainActivity.readableDatabase.query("note", columns, "state = '1' AND date >= '" + ltoday + "'", null, null, null, "date COLLATE NOCASE ASC");
        // First group: active notes dated from now on, soonest first. The loop runs getCount()
        // times and moves forward once per pass after moveToFirst.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int r = 0; r < cursor.getCount(); r++) {
                    Reminder note = new Reminder(context);
                    note.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_ID")));
                    note.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    note.setTextColor(cursor.getInt(cursor.getColumnIndexOrThrow("text_color")));
                    note.setBackgroundIndex(cursor.getInt(cursor.getColumnIndexOrThrow("bg_index")));
                    note.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
                    note.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                    note.setAwaiting(cursor.getInt(cursor.getColumnIndexOrThrow("awaiting")));
                    note.setLastNoti(cursor.getLong(cursor.getColumnIndexOrThrow("last_noti")));
                    note.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    note.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                    note.setRepetition(cursor.getString(cursor.getColumnIndexOrThrow("repetition")));
                    items.add(note);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        //Active, outdated
        Cursor cursor2 = MainActivity.readableDatabase.query("note", columns, "state = '1' AND date < '" + ltoday + "' AND date >= '0'", null, null, null, "date COLLATE NOCASE DESC");
        // Second group: active notes whose date is between 0 and now, most recent first. The lower
        // bound of 0 keeps the negative dates of undated notes out of this group.
        if (cursor2 != null) {
            if (cursor2.moveToFirst()) {
                for (int r = 0; r < cursor2.getCount(); r++) {
                    Reminder note = new Reminder(context);
                    note.setId(cursor2.getInt(cursor2.getColumnIndexOrThrow("_ID")));
                    note.setTitle(cursor2.getString(cursor2.getColumnIndexOrThrow("title")));
                    note.setTextColor(cursor2.getInt(cursor2.getColumnIndexOrThrow("text_color")));
                    note.setBackgroundIndex(cursor2.getInt(cursor2.getColumnIndexOrThrow("bg_index")));
                    note.setState(cursor2.getInt(cursor2.getColumnIndexOrThrow("state")));
                    note.setType(cursor2.getInt(cursor2.getColumnIndexOrThrow("type")));
                    note.setAwaiting(cursor2.getInt(cursor2.getColumnIndexOrThrow("awaiting")));
                    note.setLastNoti(cursor2.getLong(cursor2.getColumnIndexOrThrow("last_noti")));
                    note.setDate(cursor2.getLong(cursor2.getColumnIndexOrThrow("date")));
                    note.setTime(cursor2.getLong(cursor2.getColumnIndexOrThrow("time")));
                    note.setRepetition(cursor2.getString(cursor2.getColumnIndexOrThrow("repetition")));
                    items.add(note);
                    cursor2.moveToNext();
                }
            }
            cursor2.close();
        }

        //Active, undated
        Cursor cursorUndMomento = MainActivity.readableDatabase.query("note", columns, "state = '1' AND " +
                "date < '0'"
                , null, null, null, "time COLLATE NOCASE DESC");
        // Third group: a date below zero marks an active note without a date. These are ordered by
        // the time column, newest first.
        if (cursorUndMomento != null) {
            if (cursorUndMomento.moveToFirst()) {
                for (int r = 0; r < cursorUndMomento.getCount(); r++) {
                    Reminder note = new Reminder(context);
                    note.setId(cursorUndMomento.getInt(cursorUndMomento.getColumnIndexOrThrow("_ID")));
                    note.setTitle(cursorUndMomento.getString(cursorUndMomento.getColumnIndexOrThrow("title")));
                    note.setTextColor(cursorUndMomento.getInt(cursorUndMomento.getColumnIndexOrThrow("text_color")));
                    note.setBackgroundIndex(cursorUndMomento.getInt(cursorUndMomento.getColumnIndexOrThrow("bg_index")));
                    note.setState(cursorUndMomento.getInt(cursorUndMomento.getColumnIndexOrThrow("state")));
                    note.setType(cursorUndMomento.getInt(cursorUndMomento.getColumnIndexOrThrow("type")));
                    note.setAwaiting(cursorUndMomento.getInt(cursorUndMomento.getColumnIndexOrThrow("awaiting")));
                    note.setLastNoti(cursorUndMomento.getLong(cursorUndMomento.getColumnIndexOrThrow("last_noti")));
                    note.setDate(cursorUndMomento.getLong(cursorUndMomento.getColumnIndexOrThrow("date")));
                    note.setTime(cursorUndMomento.getLong(cursorUndMomento.getColumnIndexOrThrow("time")));
                    note.setRepetition(cursorUndMomento.getString(cursorUndMomento.getColumnIndexOrThrow("repetition")));
                    items.add(note);
                    cursorUndMomento.moveToNext();
                }
            }
            cursorUndMomento.close();
        }

        //Inactive, outdated
        Cursor cursorCumplidas = MainActivity.readableDatabase.query("note", columns,
                "state = '0' AND date <= '" + ltoday +"'", null, null, null, "date COLLATE NOCASE DESC");
        // Fourth group: inactive notes dated up to now. Because this query has no lower bound, it
        // also picks up inactive notes with negative, undated values.
        if (cursorCumplidas != null) {
            if (cursorCumplidas.moveToFirst()) {
                for (int r = 0; r < cursorCumplidas.getCount(); r++) {
                    Reminder note = new Reminder(context);
                    note.setId(cursorCumplidas.getInt(cursorCumplidas.getColumnIndexOrThrow("_ID")));
                    note.setTitle(cursorCumplidas.getString(cursorCumplidas.getColumnIndexOrThrow("title")));
                    note.setTextColor(cursorCumplidas.getInt(cursorCumplidas.getColumnIndexOrThrow("text_color")));
                    note.setBackgroundIndex(cursorCumplidas.getInt(cursorCumplidas.getColumnIndexOrThrow("bg_index")));
                    note.setState(cursorCumplidas.getInt(cursorCumplidas.getColumnIndexOrThrow("state")));
                    note.setType(cursorCumplidas.getInt(cursorCumplidas.getColumnIndexOrThrow("type")));
                    note.setAwaiting(cursorCumplidas.getInt(cursorCumplidas.getColumnIndexOrThrow("awaiting")));
                    note.setLastNoti(cursorCumplidas.getLong(cursorCumplidas.getColumnIndexOrThrow("last_noti")));
                    note.setDate(cursorCumplidas.getLong(cursorCumplidas.getColumnIndexOrThrow("date")));
                    note.setTime(cursorCumplidas.getLong(cursorCumplidas.getColumnIndexOrThrow("time")));
                    note.setRepetition(cursorCumplidas.getString(cursorCumplidas.getColumnIndexOrThrow("repetition")));
                    items.add(note);
                    cursorCumplidas.moveToNext();
                }
            }
            cursorCumplidas.close();
        }

        //Inactive, not outdated
        Cursor cursorCumplidas2 = MainActivity.readableDatabase.query("note", columns,
                "state = '0' AND date > '" + ltoday +"'", null, null, null, "time COLLATE NOCASE ASC");
        // Fifth group: inactive notes dated after now, ordered by the time column ascending rather
        // than by date.
        if (cursorCumplidas2 != null) {
            if (cursorCumplidas2.moveToFirst()) {
                for (int r = 0; r < cursorCumplidas2.getCount(); r++) {
                    Reminder note = new Reminder(context);
                    note.setId(cursorCumplidas2.getInt(cursorCumplidas2.getColumnIndexOrThrow("_ID")));
                    note.setTitle(cursorCumplidas2.getString(cursorCumplidas2.getColumnIndexOrThrow("title")));
                    note.setTextColor(cursorCumplidas2.getInt(cursorCumplidas2.getColumnIndexOrThrow("text_color")));
                    note.setBackgroundIndex(cursorCumplidas2.getInt(cursorCumplidas2.getColumnIndexOrThrow("bg_index")));
                    note.setState(cursorCumplidas2.getInt(cursorCumplidas2.getColumnIndexOrThrow("state")));
                    note.setType(cursorCumplidas2.getInt(cursorCumplidas2.getColumnIndexOrThrow("type")));
                    note.setAwaiting(cursorCumplidas2.getInt(cursorCumplidas2.getColumnIndexOrThrow("awaiting")));
                    note.setLastNoti(cursorCumplidas2.getLong(cursorCumplidas2.getColumnIndexOrThrow("last_noti")));
                    note.setDate(cursorCumplidas2.getLong(cursorCumplidas2.getColumnIndexOrThrow("date")));
                    note.setTime(cursorCumplidas2.getLong(cursorCumplidas2.getColumnIndexOrThrow("time")));
                    note.setRepetition(cursorCumplidas2.getString(cursorCumplidas2.getColumnIndexOrThrow("repetition")));
                    items.add(note);
                    cursorCumplidas2.moveToNext();
                }
            }
            cursorCumplidas2.close();
        }

        return items;
    }

    /**
     * Loads every stored column of one note, including body and tones. The result is null when no
     * row has that id.
     */
    public Reminder getNote(int id){
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        Reminder note = null;
        String[] columns = new String[]{ "_ID",
                "title",
                "body",
                "tone",
                "alarm_tone",
                "text_color",
                "bg_index",
                "state",
                "type",
                "awaiting",
                "date",
                "time",
                "last_noti",
                "repetition"
        };
        // The id is concatenated into the selection as a quoted literal and is not passed as a
        // bound argument.
        String selection = "_ID='" + id + "'";
        Cursor cursor = MainActivity.readableDatabase.query("note", columns, selection, null, null, null, null);
        if (cursor != null) {
            // Only the first row is read. The table is searched by _ID, so at most one match is
            // expected.
            if (cursor.moveToFirst()) {
                note = new Reminder(context);
                note.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_ID")));
                note.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                note.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
                note.setNotificationTone(cursor.getString(cursor.getColumnIndexOrThrow("tone")));
                note.setAlarmTone(cursor.getString(cursor.getColumnIndexOrThrow("alarm_tone")));
                note.setTextColor(cursor.getInt(cursor.getColumnIndexOrThrow("text_color")));
                note.setBackgroundIndex(cursor.getInt(cursor.getColumnIndexOrThrow("bg_index")));
                note.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
                note.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                note.setAwaiting(cursor.getInt(cursor.getColumnIndexOrThrow("awaiting")));
                note.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                note.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                note.setLastNoti(cursor.getLong(cursor.getColumnIndexOrThrow("last_noti")));
                note.setRepetition(cursor.getString(cursor.getColumnIndexOrThrow("repetition")));
            }
            cursor.close();
        }

        return note;
    }

    /**
     * True when the notes database file already exists on this device.
     */
    static boolean doDatabaseExists(Context context){
        return context.getDatabasePath(NoteDatabaseHelper.DATABASE_NAME).exists();
    }

    /**
     * Writes a new row for the note and then schedules its alarm. On failure it shows a centered
     * error toast instead, and the note keeps its previous id.
     */
    public void insertNote(Reminder note){
        if(MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        // _ID is not put, so the database assigns it. The assigned value is copied back into the
        // note below.
        ContentValues values = new ContentValues();
        values.put("title", note.getTitle());
        values.put("body", note.getBody());
        values.put("date", note.getScheduledMillis());
        values.put("text_color", note.getTextColor());
        values.put("bg_index", note.getBackgroundIndexValue());
        values.put("state", note.getState());
        values.put("type", note.getSoundFlag());
        values.put("awaiting", note.getAwaiting());
        values.put("tone", note.getRingtoneUri());
        values.put("alarm_tone", note.getCustomRingtone());
        values.put("time", note.getCreatedMillis());
        values.put("repetition", note.getRepeat());
        // SQLiteDatabase.insert returns the new row id, or -1 on error, so the id >= 0 test
        // separates success from failure.
        int id = (int) MainActivity.writableDatabase.insert("note", null, values);
        if(id >= 0){
            note.setId(id);
            // Both calendars are cut to whole minutes before comparing. For example, a note dated
            // 10:15:40 saved at 10:15:05 compares 10:15:00 with 10:15:00 and is treated as due
            // right now, so advanceSchedule and updateLastNoti run before any alarm is set.
            Calendar ahora = Calendar.getInstance();
            Calendar notificar = Calendar.getInstance();
            notificar.setTimeInMillis(note.getScheduledMillis());

            ahora.set(Calendar.SECOND, 0);
            ahora.set(Calendar.MILLISECOND, 0);
            notificar.set(Calendar.SECOND, 0);
            notificar.set(Calendar.MILLISECOND, 0);

            if(ahora.getTimeInMillis() == notificar.getTimeInMillis()){
                note.advanceSchedule();
                updateNoteDate(note);
                note.updateLastNoti();
            }

            // fromAlarmSetter is true here, so a successful save also enables the boot receiver
            // and shows the time-left toast from scheduleAlarm.
            if (note.hasAlarm())
                setAlarm(note, true);
        }else{
            Toast toast = Toast.makeText(context, context.getString(R.string.save_note_error), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Rewrites only the date column of the row matching the note's id. No other field changes, and
     * no alarm is touched.
     */
    void updateNoteDate(Reminder note) {
        if(MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        ContentValues values = new ContentValues();
        // The date goes in as its decimal string form, the same way updateNote writes it.
        values.put("date", String.valueOf(note.getScheduledMillis()));
        String filter = "_ID='" + note.getId() + "'";
        MainActivity.writableDatabase.update("note", values, filter, null);
    }

    /**
     * Submits the "daily-checker" job for MyJobService, first due around 06:00 the next day. Its
     * body matches restartDailyCheck line for line, so a change to one should be copied to the
     * other.
     */
    void scheduleDailyCheck(){
        Calendar ahora = Calendar.getInstance();
        Calendar momento = Calendar.getInstance();
        // HOUR_OF_DAY and MINUTE are set, but seconds and milliseconds keep the current values,
        // and one day is always added. Run at 05:00, the target is therefore 25 hours away, not
        // one hour.
        momento.set(Calendar.HOUR_OF_DAY, 6);
        momento.set(Calendar.MINUTE, 0);
        momento.add(Calendar.DATE, 1);
        // The cast applies to the millisecond difference before the division. Example: at 14:30:15
        // the target is 06:00:15 the next day, the difference is 55,800,000 ms, and nextTime
        // becomes 55,800 seconds.
        int nextTime = (int) (momento.getTimeInMillis() - ahora.getTimeInMillis()) / 1000;

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Bundle dailyCheck = new Bundle();
        // The extras bundle holds one fixed key and value, and nothing in this class reads it.
        dailyCheck.putString("some_key", "some_value");
        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(MyJobService.class);
        jobBuilder.setTag("daily-checker");
        jobBuilder.setRecurring(false);
        jobBuilder.setLifetime(Lifetime.FOREVER);
        // The two values passed here are nextTime and nextTime plus 3600, both in seconds, which
        // gives the job a window of one hour.
        jobBuilder.setTrigger(Trigger.executionWindow(nextTime, nextTime+(60*60)));
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setExtras(dailyCheck);
        dispatcher.schedule(jobBuilder.build());
    }

    /**
     * Re-registers alarms for active notes without any user feedback. It loads only id, state,
     * date and repetition, so other Reminder fields keep whatever the Reminder constructor gives
     * them.
     */
    public void rescheduleAlarms(){
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        ArrayList<Reminder> items = new ArrayList<Reminder>();
        String[] columns = new String[]{ "_ID", "state", "date", "repetition"};

        //Active
        Cursor cursor = MainActivity.readableDatabase.query("note", columns, "state = 1", null, null, null, null);
        // Here state is compared with an unquoted 1, while the other queries in this class use
        // '1'.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int r = 0; r < cursor.getCount(); r++) {
                    Reminder note = new Reminder(context);
                    note.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_ID")));
                    note.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
                    note.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    note.setRepetition(cursor.getString(cursor.getColumnIndexOrThrow("repetition")));
                    items.add(note);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // Reminder.shouldRescheduleAlarm decides which notes get an alarm. Passing false skips
        // enabling the boot receiver, the Sony flag and the toast in scheduleAlarm.
        for(int r = 0; r < items.size(); r++){
            Reminder nota = items.get(r);
            if(nota.shouldRescheduleAlarm()){
                setAlarm(nota, false);
            }
        }

    }

    /**
     * Submits the "hourly-checker" job for MyJobService. Its body is identical to
     * restartHourlyCheck.
     */
    void scheduleHourlyCheck(){
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle someExtras = new Bundle();
        someExtras.putString("some_key", "some_value");

        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(MyJobService.class);
        jobBuilder.setTag("hourly-checker");
        jobBuilder.setRecurring(false);
        jobBuilder.setLifetime(Lifetime.FOREVER);
        // The window runs from 3600 to 4800 seconds, which is 60 to 80 minutes.
        jobBuilder.setTrigger(Trigger.executionWindow(3600, (60*60)+(20*60)));
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setExtras(someExtras);

        dispatcher.schedule(jobBuilder.build());
    }

    /**
     * Same job definition as scheduleHourlyCheck, with the same tag, window and extras. The two
     * need to change together.
     */
    public void restartHourlyCheck(){
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle someExtras = new Bundle();
        someExtras.putString("some_key", "some_value");

        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(MyJobService.class);
        jobBuilder.setTag("hourly-checker");
        jobBuilder.setRecurring(false);
        jobBuilder.setLifetime(Lifetime.FOREVER);
        jobBuilder.setTrigger(Trigger.executionWindow(3600, (60*60)+(20*60)));
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setExtras(someExtras);

        dispatcher.schedule(jobBuilder.build());
    }

    /**
     * Reports whether the table has at least one row, in any state.
     */
    public static boolean hasNotes(Context context){
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        int count = 0;
        String[] columns = new String[]{
                "_ID"
        };

        // The limit argument "1" stops after one row, so count can only be 0 or 1.
        Cursor cursor = MainActivity.readableDatabase.query("note", columns, null, null, null, null,null, "1");
        if(cursor != null){
            count = cursor.getCount();
            cursor.close();
        }

        return count > 0;
    }

    /**
     * Collects the distinct calendar days on which past-dated notes were last notified. State is
     * not filtered, so both active and inactive notes count.
     */
    public ArrayList<CalendarDay> getNotifiedDays(){
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        // One Calendar is reused for every row, and setTimeInMillis replaces its whole value on
        // each pass.
        Calendar lastNoti = Calendar.getInstance();
        lastNoti.set(Calendar.SECOND, 0);
        lastNoti.set(Calendar.MILLISECOND, 0);
        Calendar today = Calendar.getInstance();
        long ltoday = today.getTimeInMillis();
        ArrayList<CalendarDay> days = new ArrayList<CalendarDay>();
        String[] columns = new String[]{ "state", "date", "last_noti"};

        // last_noti must lie between 0 and now, which excludes negative values. The note's date
        // must also be earlier than now.
        Cursor cursor = MainActivity.readableDatabase.query("note", columns, "(last_noti >= '0' AND last_noti <= '" + ltoday +"') AND (date < '" + ltoday +"')", null, null, null, null);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                for(int r = 0; r < cursor.getCount(); r++){
                    lastNoti.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("last_noti")));
                    CalendarDay date = CalendarDay.from(lastNoti);
                    // contains relies on CalendarDay.equals, so two notifications on the same day
                    // add the day only once. The check is a linear scan per row.
                    if(!days.contains(date)){
                        days.add(date);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return days;
    }

    /**
     * Same computation and job definition as scheduleDailyCheck, so it submits a job under the
     * same "daily-checker" tag.
     */
    public void restartDailyCheck(){
        Calendar ahora = Calendar.getInstance();
        Calendar momento = Calendar.getInstance();
        momento.set(Calendar.HOUR_OF_DAY, 6);
        momento.set(Calendar.MINUTE, 0);
        momento.add(Calendar.DATE, 1);
        // Same arithmetic as scheduleDailyCheck: the target is 06:00 tomorrow with the current
        // seconds kept, and the gap is turned into whole seconds.
        int nextTime = (int) (momento.getTimeInMillis() - ahora.getTimeInMillis()) / 1000;

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Bundle dailyCheck = new Bundle();
        dailyCheck.putString("some_key", "some_value");
        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(MyJobService.class);
        jobBuilder.setTag("daily-checker");
        jobBuilder.setRecurring(false);
        jobBuilder.setLifetime(Lifetime.FOREVER);
        jobBuilder.setTrigger(Trigger.executionWindow(nextTime, nextTime+(60*60)));
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setExtras(dailyCheck);

        dispatcher.schedule(jobBuilder.build());
    }

    /**
     * Replaces a note's alarm and then rewrites its row. The order matters: the old alarm is
     * cancelled first, and the database write comes last, so whatever prepareAlarm and
     * scheduleAlarm's advanceSchedule leave in the note is what gets stored.
     */
    public void updateNote(Reminder note, boolean fromAlarmSetter){
        // Cancelling by id first means a note that no longer has an alarm does not keep a stale
        // one.
        cancelAlarm(note.getId());
        if(note.hasAlarm()){
            // This calls scheduleAlarm directly, not through setAlarm, so the id >= 0 check in
            // setAlarm does not apply here.
            note.prepareAlarm();
            scheduleAlarm(note, fromAlarmSetter);
        }

        //Update DB
        if(MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        // Every editable column is written. _ID stays the key, and last_noti is not part of this
        // update.
        ContentValues values = new ContentValues();
        values.put("title", note.getTitle());
        values.put("body", note.getBody());
        // The date is stored as a string, while the other numeric fields go in as numbers.
        values.put("date", String.valueOf(note.getScheduledMillis()));
        values.put("text_color", note.getTextColor());
        values.put("bg_index", note.getBackgroundIndexValue());
        values.put("state", note.getState());
        values.put("type", note.getSoundFlag());
        values.put("awaiting", note.getAwaiting());
        values.put("tone", note.getRingtoneUri());
        values.put("alarm_tone", note.getCustomRingtone());
        values.put("time", note.getCreatedMillis());
        values.put("repetition", note.getRepeat());
        String filter = "_ID='" + note.getId() + "'";
        MainActivity.writableDatabase.update("note", values, filter, null);
    }

    /**
     * Registers one wake-up alarm for the note at the time given by getScheduledCalendar. When
     * fromAlarmSetter is true it also enables the boot receiver, records the Sony flag and shows
     * how long remains. advanceSchedule runs before the time is read, so the alarm uses the
     * refreshed date.
     */
    @SuppressLint("NewApi")
    private void scheduleAlarm(Reminder note, boolean fromAlarmSetter){
        note.advanceSchedule();
        int alarmID = note.getId();
        Calendar momento = note.getScheduledCalendar();

        // If there is no alarm calendar or isAlarmPending is false, nothing at all happens, not
        // even the feedback.
        if (momento != null && note.isAlarmPending()) {

            // The receiver class, action and request code together identify the PendingIntent.
            // cancelAlarm builds the same three values so it can find this alarm. The note id as
            // request code gives each note its own slot, and FLAG_UPDATE_CURRENT reuses that slot
            // when a note is scheduled again.
            Intent intentAlarm = new Intent(context, NotificationBroadcastReceiver.class);
            intentAlarm.setAction("com.pellania.reminder.START_ALARM");
            intentAlarm.putExtra("requestCode", alarmID);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, intentAlarm,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) {
                // API 23 and above uses setExactAndAllowWhileIdle so the alarm can fire in Doze.
                // API 19 to 22 uses setExact, and older versions use plain set, which the system
                // may deliver late.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, momento.getTimeInMillis(), pendingIntent);
                }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, momento.getTimeInMillis(), pendingIntent);
                }else{
                    //Not exact
                    alarmManager.set(AlarmManager.RTC_WAKEUP, momento.getTimeInMillis(), pendingIntent);
                }
            }
            if(fromAlarmSetter){
                //Enable boot receiver
                ComponentName receiver = new ComponentName(context, BootCompletedBroadcastReceiver.class);
                PackageManager pm = context.getPackageManager();
                // Turns on BootCompletedBroadcastReceiver in the manifest once an alarm has been
                // set from the UI. DONT_KILL_APP keeps the running process alive through the
                // change.
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                //Stamina warnings for Sony
                if(Build.MANUFACTURER.equals("Sony")){
                    boolean staminaWarnShowed = preferences.getBoolean("staminaWarnShowed", false);
                    if(!staminaWarnShowed){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("staminaWarnShowed", true);
                        editor.apply();
                    }
                }

                //Show feedback
                String strToast;
                // isToday selects which leading phrase is passed to describeTimeLeft, for example
                // part1 when the alarm is near.
                if(note.isToday()){
                    strToast = describeTimeLeft(momento, context.getString(R.string.time_left_part1));
                }else{
                    strToast = describeTimeLeft(momento, context.getString(R.string.time_left_part2));
                }
                // describeTimeLeft returns an empty string when every difference is zero or
                // negative, and in that case no toast is shown.
                if(!strToast.equals("")){
                    KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // The toast is skipped while the keyguard restricts input, that is, on the
                    // lock screen. It is still shown if the KeyguardManager service is
                    // unavailable.
                    if(myKM == null || !myKM.inKeyguardRestrictedInputMode()){
                        Toast toast = Toast.makeText(context, strToast, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                // ReminderConfig.title is set even when strToast is empty.
                ReminderConfig.title = strToast;
            }
        }
    }

    /**
     * Cancels the note's alarm before removing its row, so no alarm is left pointing at a deleted
     * id. If no row was deleted, a short "Error" toast appears.
     */
    public void deleteNote(Reminder note){
        cancelAlarm(note.getId());
        if(MainActivity.writableDatabase == null || MainActivity.writableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        // This second open check runs after the shared reopen block, right before the delete.
        if(MainActivity.writableDatabase.isOpen()==false) {
            MainActivity.writableDatabase = MainActivity.databaseHelper.getWritableDatabase();
        }

        String delQ = "_ID='" + note.getId() + "'";
        // delete returns the number of rows removed. At most one row is expected, because _ID is
        // matched.
        int deleted = MainActivity.writableDatabase.delete("note", delQ, null);
        if(deleted <= 0){
            android.widget.Toast.makeText(context, "Error", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the same PendingIntent that scheduleAlarm registers for this id. PendingIntent
     * matching compares component, action and request code, not extras, so AlarmManager.cancel
     * removes that alarm. When no alarm exists, there is nothing to remove.
     */
    private void cancelAlarm(int alarmID){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            Intent intentAlarm = new Intent(context, NotificationBroadcastReceiver.class);
            intentAlarm.setAction("com.pellania.reminder.START_ALARM");
            intentAlarm.putExtra("requestCode", alarmID);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, intentAlarm,PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Collects the distinct days of active notes dated after now, for marking upcoming days on the
     * calendar view. Dedupe works as in getNotifiedDays.
     */
    public ArrayList<CalendarDay> getUpcomingDays(){
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        Calendar fecha = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        long ltoday = today.getTimeInMillis();
        ArrayList<CalendarDay> days = new ArrayList<CalendarDay>();
        String[] columns = new String[]{ "state", "date", "last_noti"};

        // date must be strictly greater than now, so a note due at this exact millisecond is not
        // counted.
        Cursor cursor = MainActivity.readableDatabase.query("note", columns, "(state = '1' AND date > '" + ltoday +"')", null, null, null, null);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                for(int r = 0; r < cursor.getCount(); r++){
                    fecha.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    CalendarDay date = CalendarDay.from(fecha);
                    if(!days.contains(date)){
                        days.add(date);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return days;
    }

    /**
     * Returns the notes dated within the given calendar day, newest first. It returns an empty
     * list for null. The caller's Calendar is modified in place and set to midnight.
     */
    public ArrayList<Reminder> getNotesForDay(Calendar date){
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        // today is cut to local midnight so it can be compared with the day being asked for.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        ArrayList<Reminder> items = new ArrayList<Reminder>();
        if(date == null) return items;

        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        long startAlDia = date.getTimeInMillis();
        // The upper bound is the next midnight, found on a clone by adding one calendar day. This
        // follows the real day length, so a 23- or 25-hour day still ends at midnight.
        Calendar dateMax = (Calendar)date.clone();
        dateMax.add(Calendar.DATE, 1);
        long limiteSuperior = dateMax.getTimeInMillis();

        String[] columns = new String[]{ "_ID",
                "title",
                "text_color",
                "bg_index",
                "state",
                "type",
                "awaiting",
                "last_noti",
                "date",
                "repetition"
        };

        Cursor cursor;
        // Only days after today filter to active notes. Example: on 10 May, asking for 10 May
        // gives equal midnights, so every state is returned; asking for 11 May returns active
        // notes only.
        if(date.getTimeInMillis() > today.getTimeInMillis()){
            cursor = MainActivity.readableDatabase.query("note", columns, "(state = '1' AND date >= '" + startAlDia +"' AND date < '" + limiteSuperior +"')",null,null,null, "date COLLATE NOCASE DESC");
        }else{
            cursor = MainActivity.readableDatabase.query("note", columns, "date >= '" + startAlDia +"' AND date < '" + limiteSuperior +"'",null,null,null, "date COLLATE NOCASE DESC");
        }
        if(cursor != null){
            if (cursor.moveToFirst()) {
                for(int r = 0; r < cursor.getCount(); r++){
                    Reminder nota = new Reminder(context);
                    nota.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_ID")));
                    nota.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    nota.setTextColor(cursor.getInt(cursor.getColumnIndexOrThrow("text_color")));
                    nota.setBackgroundIndex(cursor.getInt(cursor.getColumnIndexOrThrow("bg_index")));
                    nota.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
                    nota.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                    nota.setAwaiting(cursor.getInt(cursor.getColumnIndexOrThrow("awaiting")));
                    nota.setLastNoti(cursor.getLong(cursor.getColumnIndexOrThrow("last_noti")));
                    nota.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    nota.setRepetition(cursor.getString(cursor.getColumnIndexOrThrow("repetition")));
                    items.add(nota);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return items;
    }

    /**
     * Finds up to 15 notes whose body contains the keyword. For each one it builds a preview of
     * about 40 characters around the first match, with the match highlighted.
     */
    public ArrayList<Reminder> searchNotes(String keyword){
        if(MainActivity.readableDatabase == null || MainActivity.readableDatabase.isOpen()==false) {
            MainActivity.databaseHelper = NoteDatabaseHelper.getInstance(context);
            if(MainActivity.databaseHelper != null) MainActivity.readableDatabase = MainActivity.databaseHelper.getReadableDatabase();
        }

        ArrayList<Reminder> items = new ArrayList<Reminder>();

        String[] columns = new String[]{ "_ID",
                "title",
                "body",
                "text_color",
                "bg_index",
                "state",
                "type",
                "awaiting",
                "last_noti",
                "date",
                "repetition"
        };

        // The keyword is passed as a bound argument and wrapped in %. Any % or _ inside the
        // keyword still act as LIKE wildcards, and SQLite's LIKE ignores ASCII case.
        String clause = "body LIKE ?";
        String[] clauseArgs = new String[]{ "%" + keyword + "%" };
        // LIMIT is appended to the ORDER BY string, so the 15 highest ids are returned, highest
        // first.
        String order = "_ID COLLATE NOCASE DESC LIMIT 15";
        Cursor cursor = MainActivity.readableDatabase.query("note", columns, clause, clauseArgs,null,null, order);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                for(int r = 0; r < cursor.getCount(); r++){
                    Reminder nota = new Reminder(context);
                    nota.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_ID")));
                    // Swapping newlines for spaces keeps the excerpt on one line without changing
                    // the length, so indexes into body stay valid.
                    String body = cursor.getString(cursor.getColumnIndexOrThrow("body")).replace('\n', ' ');
                    SpannableString spannableString = null;
                    // Both sides are lowercased so the position matches LIKE's case-insensitive
                    // match. If nothing is found here, for example with a keyword containing
                    // wildcards, the preview stays null.
                    int index = body.toLowerCase().indexOf(keyword.toLowerCase());
                    if(index >= 0){
                        //Excerpt of about 20 characters on each side of the match
                        int offset = 20;
                        String before = "...";
                        // The window is centered on the middle of the match. Example: "milk" at
                        // index 50 in a 100-character body gives center 52, from 32 to 72, with
                        // "..." on both ends. The same keyword at index 5 gives -13, which is
                        // clamped to 0, so no leading dots are added.
                        int beforeIndex = (int) ((float)index + ((float)keyword.length() / 2f)) - offset;
                        if(beforeIndex < 0){
                            beforeIndex = 0;
                            before = "";
                        }
                        int afterIndex = (int) ((float)index + ((float)keyword.length() / 2f)) + offset;
                        String after = "...";
                        // This clamp keeps the substring inside the body and drops the trailing
                        // dots when the excerpt reaches the end.
                        if(afterIndex > body.length()){
                            afterIndex = body.length();
                            after = "";
                        }
                        String substr = before + body.substring(beforeIndex, afterIndex) + after;
                        spannableString = new SpannableString(substr);
                        // A keyword longer than the 40-character window may not fit inside the
                        // excerpt, so this search can fail. In that case the whole text between
                        // the ellipses is highlighted instead.
                        int index2 = substr.toLowerCase().indexOf(keyword.toLowerCase());
                        if(index2 >= 0){
                            spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#FFCC66")), index2, index2 + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else{
                            spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#FFCC66")), before.length(), substr.length() - after.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // The preview can be null when the plain search above found no position.
                    nota.setSearchPreview(spannableString);
                    nota.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    nota.setTextColor(cursor.getInt(cursor.getColumnIndexOrThrow("text_color")));
                    nota.setBackgroundIndex(cursor.getInt(cursor.getColumnIndexOrThrow("bg_index")));
                    nota.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
                    nota.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                    nota.setAwaiting(cursor.getInt(cursor.getColumnIndexOrThrow("awaiting")));
                    nota.setLastNoti(cursor.getLong(cursor.getColumnIndexOrThrow("last_noti")));
                    nota.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    nota.setRepetition(cursor.getString(cursor.getColumnIndexOrThrow("repetition")));
                    items.add(nota);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return items;
    }

    /**
     * Schedules only when the note has a non-negative id, for example after a successful insert
     * has assigned one.
     */
    void setAlarm(Reminder note, boolean fromAlarmSetter){
        if(note.getId() >= 0)
            scheduleAlarm(note, fromAlarmSetter);
    }

    /**
     * Reminder.dismiss runs first, then the alarm registered for this id is cancelled. Nothing is
     * written to the database here.
     */
    public void dismissNote(Reminder note){
        note.dismiss();
        cancelAlarm(note.getId());
    }

    /**
     * Removes the posted notification with this id if the NotificationManager service is
     * available.
     */
    public void dismissNotification(int notiID){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            notificationManager.cancel(notiID);
        }
    }

    /**
     * Builds "subject X years, Y months, Z days, H hours and M minutes" from the field-by-field
     * difference between target and now. Zero parts are left out, singular and plural use string
     * resources, seconds are ignored, and the result is empty when no part is positive.
     */
    private String describeTimeLeft(Calendar target, String subject){
        Calendar now = Calendar.getInstance();
        String result;

        int years = target.get(Calendar.YEAR) - now.get(Calendar.YEAR);
        int month = target.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        int day = target.get(Calendar.DATE) - now.get(Calendar.DATE);
        int hour = target.get(Calendar.HOUR_OF_DAY) - now.get(Calendar.HOUR_OF_DAY);
        int minute = target.get(Calendar.MINUTE) - now.get(Calendar.MINUTE);
        // Each negative field borrows from the next larger one, smallest first, so a borrow that
        // leaves the next field negative is carried on. Example: from 30 Jan 23:50 to 1 Feb 00:10,
        // the raw values are month 1, day -29, hour -23 and minute -40. After borrowing they become
        // 1 day, 0 hours and 20 minutes.
        if(minute < 0){
            hour--;
            minute += 60;
        }
        if (hour < 0){
            day--;
            hour += 24;
        }
        if (day < 0) {
            month--;
            // The days borrowed equal the length of now's month. In the example, January adds 31,
            // so -30 becomes 1.
            GregorianCalendar greg = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
            day += greg.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        if (month < 0) {
            years--;
            month += 12;
        }

        // Only positive values become parts, ordered from largest unit to smallest.
        ArrayList<String> parts = new ArrayList<String>();
        if(years > 0){
            if(years == 1){
                parts.add(years + " " + context.getString(R.string.year));
            }else{
                parts.add(years + " " + context.getString(R.string.years));
            }
        }
        if(month > 0){
            if(month == 1){
                parts.add(month + " " + context.getString(R.string.month));
            }else{
                parts.add(month + " " + context.getString(R.string.months));
            }
        }
        if(day > 0){
            if(day == 1){
                parts.add(day + " " + context.getString(R.string.day));
            }else{
                parts.add(day + " " + context.getString(R.string.days));
            }
        }
        if(hour > 0){
            if(hour == 1){
                parts.add(hour + " " + context.getString(R.string.hour));
            }else{
                parts.add(hour + " " + context.getString(R.string.hours));
            }
        }
        if(minute > 0){
            if(minute == 1){
                parts.add(minute + " " + context.getString(R.string.minute));
            }else{
                parts.add(minute + " " + context.getString(R.string.minutes));
            }
        }

        // Parts are joined with commas, and the localized "and" goes before the last one. A single
        // part is appended alone after the subject.
        StringBuilder sb = new StringBuilder(subject + " ");

        if(parts.size() == 1){
            sb.append(parts.get(0));
        }else if(parts.size() > 1){
            for(int r = 0; r < parts.size(); r++){
                if(r == parts.size() - 1){
                    sb.append(" ").append(context.getString(R.string.and)).append(" ").append(parts.get(r));
                }else if(r == parts.size() - 2){
                    sb.append(parts.get(r));
                }else {
                    sb.append(parts.get(r)).append(", ");
                }
            }
        }else{
            // With no positive part, the subject is dropped as well and an empty string is
            // returned, which scheduleAlarm checks before showing a toast.
            sb = new StringBuilder();
        }

        result = sb.toString();
        return result;
    }
}
