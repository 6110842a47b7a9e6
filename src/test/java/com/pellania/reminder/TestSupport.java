package com.pellania.reminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;

/** Shared by the tests: clears the statics that outlive one Robolectric test, and stores notes. */
public final class TestSupport {
    private TestSupport() {}

    /** Call in @Before: the database singleton and handles of an earlier test point at its files. */
    public static void resetStatics() throws Exception {
        Field instance = NoteDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        MainActivity.databaseHelper = null;
        MainActivity.readableDatabase = null;
        MainActivity.writableDatabase = null;
        MainActivity.reminders = null;
        MainActivity.restrictedMenu = false;
        MainActivity.editorShown = false;
        MainActivity.lastWasAlarm = false;
        MainActivity.lastAlarmTime = 0;
        ReminderConfig.dayTheme = false;
        ReminderConfig.enabled = false;
    }

    /** Stores an active note with this text, due at the given time (or undated when millis < 0). */
    public static Reminder storeNote(Context context, String text, long millis) {
        Reminder note = new Reminder(context);
        note.setTitle(text);
        note.setBody(text);
        if (millis >= 0) note.setDate(millis);
        new NoteRepository(context).insertNote(note);
        return note;
    }

    /** The alarm armed for this note (NoteRepository's START_ALARM to the receiver), or null. */
    public static ScheduledAlarm alarmOf(Context context, int noteId) {
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.pellania.reminder.START_ALARM".equals(intent.getAction())
                    && intent.getIntExtra("requestCode", -1) == noteId) return alarm;
        }
        return null;
    }
}
