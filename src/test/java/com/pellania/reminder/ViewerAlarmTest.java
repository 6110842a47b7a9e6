/*
 * Robolectric tests that follow notes from storage to what the user sees and hears. insert()
 * stores a note through NoteRepository, which arms a START_ALARM PendingIntent. fire() sends that
 * intent and idles the main looper, so the receiver's work runs. The tests then read the posted
 * notifications, the next started activity, the repository and the static flags on MainActivity
 * and NoteViewerFragment. Other tests open MainActivity on a note id, send the boot broadcast, run
 * the daily job found among the scheduled alarms, and set do-not-disturb through its dialog.
 * rings() then judges each choice by whether a notification is posted.
 */
package com.pellania.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.backupui.NoteEditorFragment;
import com.pellania.reminder.backupui.NoteViewerFragment;
import com.pellania.reminder.backupui.NotesListFragment;
import com.pellania.reminder.dialogs.DoNotDisturbDialog;
import com.pellania.reminder.notification.BootCompletedBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The viewer, the alarm screen, notifications, boot, the daily job and do-not-disturb. */
@RunWith(RobolectricTestRunner.class)
public class ViewerAlarmTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // This static flag is not cleared by resetStatics, so it is reset here.
        NoteViewerFragment.alarmRingtonePlayed = false;
        // every sound can be played (a minute long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        alarms = app.getSystemService(AlarmManager.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** Tomorrow (plus days) at 10:00, a whole minute as notes are stored. */
    private static Calendar at(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1 + days);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        // With seconds and milliseconds zeroed, stored times and alarm trigger times can be
        // compared exactly. at(1) is then exactly one calendar day after at(0).
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private Reminder insert(String text, Calendar date, String repeat, boolean alarmMode) {
        Reminder note = new Reminder(app);
        note.setTitle(text);
        note.setBody(text);
        note.setDate(date.getTimeInMillis());
        note.setRepetition(repeat);
        note.setSoundFlagCustom(alarmMode);
        // Storing the note also arms its alarm, which alarmOf() finds afterwards.
        new NoteRepository(app).insertNote(note);
        return note;
    }

    private ScheduledAlarm alarmOf(Reminder note) {
        return TestSupport.alarmOf(app, note.getId());
    }

    /** Its alarm goes off: the armed PendingIntent reaches the receiver. */
    private void fire(Reminder note) throws Exception {
        // The note must have an armed alarm, because alarmOf returns null otherwise.
        alarmOf(note).operation.send();
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now. Delayed tasks need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewerShowsNoteAndEditsAndDeletesIt() {
        Reminder note = insert("Buy milk", at(0), "x", false);
        // A requestCode extra carrying the note id opens MainActivity on that note's viewer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("requestCode", note.getId())).setup().get();
        idle();
        assertEquals("Buy milk", ((TextView) activity.findViewById(R.id.txt_note)).getText().toString());

        activity.findViewById(R.id.fab_edit).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof NoteEditorFragment);

        // Back from the editor to the viewer, whose delete button is used next.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.fab_delete).performClick();
        idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("confirmationDialogFragment");
        confirm.getDialog().findViewById(R.id.accept).performClick();
        idle();
        // A confirmed delete removes both the stored note and its alarm, and returns to the list.
        assertNull(new NoteRepository(app).getNote(note.getId()));
        assertNull(alarmOf(note));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof NotesListFragment);

        Reminder off = insert("Old note", at(0), "x", false);
        off.deactivate();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("requestCode", off.getId())).setup().get();
        idle(); // an inactive note is drawn on the list's grey
        // An inactive note opened in the viewer is drawn on the bg_gray resource.
        assertEquals(R.drawable.bg_gray, shadowOf(activity.findViewById(R.id.lay_container).getBackground()).getCreatedFromResId());
    }

    @Test
    public void alarmPostsNotificationAndRepeatingNoteMovesToNextDate() throws Exception {
        Reminder note = insert("Water plants", at(0), "d1", false);
        assertEquals(at(0).getTimeInMillis(), alarmOf(note).triggerAtTime);

        // The notification is posted under the note's id. The "d1" repeat then moves the stored
        // date and the armed alarm on by exactly one day, to at(1).
        fire(note);

        Notification posted = shadowOf(notifications).getNotification(note.getId());
        assertEquals("Water plants", shadowOf(posted).getContentText().toString());
        assertEquals(at(1).getTimeInMillis(),
                new NoteRepository(app).getNote(note.getId()).getScheduledMillis());
        assertEquals(at(1).getTimeInMillis(), alarmOf(note).triggerAtTime);
    }

    @Test
    public void alarmModeNoteRingsInViewerAndSwipeDismissesIt() throws Exception {
        Reminder note = insert("Wake up", at(0), "x", true);
        // With the alarm flag set, firing starts an activity. That intent is then used to open
        // MainActivity, where the viewer plays the ringtone.
        fire(note);
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        idle();
        assertTrue(NoteViewerFragment.playAlarm);
        assertTrue(MainActivity.alarmRingtone.isPlaying());

        View alarmView = activity.findViewById(R.id.alarm_view);
        View arrow = ((ViewGroup) alarmView).getChildAt(1);
        // Drags from the centre of the alarm view's second child to y equal to that child's
        // height.
        float x = arrow.getX() + arrow.getWidth() / 2f;
        float y = arrow.getY() + arrow.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        alarmView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        alarmView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, arrow.getHeight(), 0));
        alarmView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, arrow.getHeight(), 0));

        assertEquals(View.GONE, alarmView.getVisibility());
        assertFalse(NoteViewerFragment.playAlarm);
        assertFalse(MainActivity.alarmRingtone.isPlaying());
        // Dismissing also clears FLAG_KEEP_SCREEN_ON from the window.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Moving lastAlarmTime back 4000 ms stands for the time between the two alarms, so the
        // second one is shown as well.
        MainActivity.lastAlarmTime -= 4000; // a few seconds later
        fire(insert("Wake up again", at(1), "x", true)); // the next alarm rings too
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_view).getVisibility());
    }

    @Test
    public void swipingAlarmNotificationMarksNoteAwaitingAndStopsSound() throws Exception {
        fire(insert("Earlier alarm", at(0), "x", true));
        MainActivity.lastAlarmTime -= 4000; // a few seconds later
        Reminder note = insert("Call mum", at(0), "x", true);
        fire(note);
        // it rings after 2 s, its volume rising from 0
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(MainActivity.alarmRingtone.isPlaying());

        // The deleteIntent is what Android sends when the user swipes a notification away. Sending
        // it stands for that swipe.
        shadowOf(notifications).getNotification(note.getId()).deleteIntent.send();
        idle();

        assertEquals(1, new NoteRepository(app).getNote(note.getId()).getAwaiting());
        assertFalse(NoteViewerFragment.playAlarm);
        assertFalse(MainActivity.alarmRingtone.isPlaying());
    }

    @Test
    public void bootReArmsAlarms() throws Exception {
        Reminder note = insert("Dentist", at(2), "x", false);
        alarms.cancel(alarmOf(note).operation); // a reboot drops every alarm

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootCompletedBroadcastReceiver.class)));
        // The boot broadcast enables the receiver and re-arms the alarm at its stored time.
        assertEquals(at(2).getTimeInMillis(), alarmOf(note).triggerAtTime);
    }

    @Test
    public void dailyJobNotifiesTomorrowsNotesAndOpensThatDay() throws Exception {
        insert("Meeting", at(0), "x", false);
        Robolectric.buildActivity(MainActivity.class).setup(); // arms the daily check
        // The daily check is found among all scheduled alarms by the job tag in its saved intent.
        // MyJobService is then run with that same intent.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent job = shadowOf(alarm.operation).getSavedIntent();
            if ("daily-checker".equals(job.getStringExtra("com.firebase.jobdispatcher.TAG"))) {
                Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
            }
        }

        // The tomorrow notice is posted under the fixed id −2. Its content intent opens
        // MainActivity with tomorrow picked on the calendar.
        Notification posted = shadowOf(notifications).getNotification(-2);
        assertEquals(app.getString(R.string.event_for_tomorrow), shadowOf(posted).getContentText().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        NotesListFragment list = (NotesListFragment) activity.getSupportFragmentManager().findFragmentByTag("notes");
        assertTrue(list.hasSelectedDay());
        assertEquals(at(0).get(Calendar.DAY_OF_YEAR), list.getSelectedCalendar().get(Calendar.DAY_OF_YEAR));
    }

    /** Fires a new note's alarm and tells whether it was let through (its notification posted). */
    private boolean rings(String text) throws Exception {
        // Without the alarm flag, a note that is let through posts a notification under its own
        // id.
        Reminder note = insert(text, at(0), "x", false);
        fire(note);
        return shadowOf(notifications).getNotification(note.getId()) != null;
    }

    private DoNotDisturbDialog openDoNotDisturb(MainActivity activity) {
        activity.showDoNotDisturb();
        idle();
        return (DoNotDisturbDialog) activity.getSupportFragmentManager().findFragmentByTag("doNotDisturbDialog");
    }

    @Test
    public void doNotDisturbUntilReEnabledAndForHoursSilenceAlarmsInside() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(rings("before"));
        DoNotDisturbDialog dialog = openDoNotDisturb(activity);
        dialog.getDialog().findViewById(R.id.rb_until_disabled).performClick();
        dialog.getDialog().findViewById(R.id.accept).performClick();
        assertFalse(rings("until re-enabled"));
        SharedPreferences prefs = app.getSharedPreferences("user_preferences", 0);
        // Backdating the start by two hours still silences the alarm, since this mode has no end
        // time.
        prefs.edit().putLong("do_not_disturb_timestamp", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        assertFalse(rings("two hours on"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_do_not_disturb)); // the ticked item turns it off
        assertTrue(rings("turned off"));

        dialog = openDoNotDisturb(activity);
        dialog.getDialog().findViewById(R.id.rb_for_x_hours).performClick();
        // One press of plus sets the span that the next checks treat as two hours.
        dialog.getDialog().findViewById(R.id.plus).performClick();
        dialog.getDialog().findViewById(R.id.accept).performClick();
        assertFalse(rings("inside 2 hours"));
        // The start is backdated two hours plus 1 ms, just past the end, so the alarm rings again.
        prefs.edit().putLong("do_not_disturb_timestamp", System.currentTimeMillis() - 2 * 3600 * 1000L - 1).commit();
        assertTrue(rings("after 2 hours"));
    }

    /** Picks a daily interval in the dialog, as many minutes around now as given. */
    private void pickInterval(MainActivity activity, int fromMinutes, int toMinutes) {
        // For each label, a click opens the "timePicker" fragment. Its onTimeSet is then called
        // directly with now plus the given minutes.
        DoNotDisturbDialog dialog = openDoNotDisturb(activity);
        int[] labels = {R.id.tv_start, R.id.tv_end};
        int[] minutes = {fromMinutes, toMinutes};
        for (int i = 0; i < 2; i++) {
            dialog.getDialog().findViewById(labels[i]).performClick();
            idle();
            Calendar time = Calendar.getInstance();
            time.add(Calendar.MINUTE, minutes[i]);
            ((DoNotDisturbDialog.TimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker"))
                    .onTimeSet(null, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
            idle();
        }
        dialog.getDialog().findViewById(R.id.accept).performClick();
    }

    @Test
    public void doNotDisturbDailyIntervalSilencesAlarmsInsideIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At 14:30, −60 and 60 give 13:30 to 15:30, which contains now. 60 and 120 give 15:30 to
        // 16:30, which does not.
        pickInterval(activity, -60, 60);
        assertFalse(rings("inside"));
        pickInterval(activity, 60, 120);
        assertTrue(rings("outside"));
        // At 14:30 this gives a start of 13:30 and an end of 12:30. Now falls in the stretch from
        // 13:30 through midnight.
        pickInterval(activity, -60, -120); // runs through midnight: all day but the hour before
        assertFalse(rings("inside, across midnight"));
    }
}
