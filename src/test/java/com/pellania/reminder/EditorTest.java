/*
 * Tests of the note editor, reached from MainActivity's add button or its note-action callback.
 * Each test starts the activity, fills the editor through its popup menus, dialogs and fields,
 * saves, and then checks the stored row in the note table through MainActivity.readableDatabase
 * and the alarm armed for it. pick opens a popup menu and clicks an entry in the newest window;
 * idle advances the main looper 300 ms of simulated time so delayed posts run. MediaProvider is
 * registered under the MediaStore authority in the ringtone test so the tone dialog's queries have
 * rows to list. Setup resets static state, grants microphone and storage permissions and gives
 * every sound a two-second length.
 */
package com.pellania.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.reminder.backupui.NoteEditorFragment;
import com.pellania.reminder.backupui.NotesListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The note editor, reached through MainActivity's new-note and open-note paths. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private Application app;
    /**
     * Set by start; all view and editor lookups go through it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so dictation and tone listing need no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every sound plays for two seconds, as the device's tones would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** New note: the list's add button. */
    private NoteEditorFragment newNote(String text) {
        start();
        // Opens the editor fragment tagged editor; the body is typed before returning so later
        // saves store it.
        activity.findViewById(R.id.fab_new_note).performClick();
        idle();
        ((EditText) view(R.id.edit_note)).setText(text);
        return editor();
    }

    private NoteEditorFragment editor() {
        return (NoteEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("editor");
    }

    private void idle() {
        // idleFor advances the simulated clock 300 ms, running delayed posts as well as pending
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Clicks the view, then the item at this position of the popup menu it opens. */
    private void pick(View anchor, int position) {
        anchor.performClick();
        idle();
        // A popup menu sits in its own window, so the last view added to the window manager is
        // taken as the menu just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        // Clicks the entry at position with id 0.
        menu.performItemClick(null, position, 0);
        idle();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth first, returning the first match in child order, or null when the subtree has
        // none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void save() {
        view(R.id.fab_save).performClick();
        idle();
    }

    /** The stored row's columns, by name, for the note with this body. */
    private Cursor row(String body) {
        // Assert fails when no row has this body; on success the cursor is left on the first
        // matching row.
        Cursor c = MainActivity.readableDatabase.rawQuery("SELECT * FROM note WHERE body = ?", new String[]{body});
        assertTrue("stored: " + body, c.moveToFirst());
        return c;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /** The trigger time of the note's armed alarm. */
    private long alarmOf(int id) {
        ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.alarmOf(app, id);
        if (alarm == null) throw new AssertionError("no alarm for note " + id);
        return alarm.triggerAtTime;
    }

    private static Calendar at(Calendar day, int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        // Keeps the date, sets hour and minute and zero seconds, e.g. a clone at 14:31:12.345 with
        // 17, 45 becomes 17:45:00.345 here and 17:45:00.000 after the next line, since this set
        // leaves milliseconds alone.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void assertStored(String body, Calendar when, String repetition) {
        Cursor c = row(body);
        // The date column holds milliseconds as text, hence the parse; the alarm must be armed for
        // the same instant.
        assertEquals(when.getTimeInMillis(), Long.parseLong(text(c, "date")));
        assertEquals(repetition, text(c, "repetition"));
        assertEquals(when.getTimeInMillis(), alarmOf(c.getInt(c.getColumnIndexOrThrow("_ID"))));
    }

    @Test
    public void newNoteWithPresetsIsStoredAndArmed() {
        newNote("Buy milk");
        pick(view(R.id.txt_date2), 1); // tomorrow
        pick(view(R.id.txt_time), 0); // morning
        pick(view(R.id.txt_repetition), 1); // daily
        save();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow at the morning_hour resource, minute 0, repeating with code d1.
        assertStored("Buy milk", at(tomorrow, app.getResources().getInteger(R.integer.morning_hour), 0), "d1");
    }

    @Test
    public void newNoteWithPickersAndCustomPeriod() {
        newNote("Water the plants");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        // Ten days ahead is set in the date picker rather than by preset, so the stored date tests
        // the picker path.
        pick(view(R.id.txt_date2), 4); // pick a date
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        pick(view(R.id.txt_time), 4); // pick a time
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(17, 45);
        timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        pick(view(R.id.txt_repetition), 5); // custom
        Dialog custom = ShadowDialog.getLatestDialog();
        // night theme: light text on a dark window
        assertEquals(app.getColor(R.color.black_note_editor), ((ColorDrawable) custom.getWindow().getDecorView().getBackground()).getColor());
        ((EditText) custom.findViewById(R.id.edit_period)).setText("3");
        // Period 3 in weeks yields repetition w3 and the every-x-weeks label.
        pick(custom.findViewById(R.id.btn_period), 2); // weeks
        custom.findViewById(R.id.btn_accept_period).performClick();
        idle();
        assertEquals(activity.getString(R.string.every_x_weeks, "3"), ((TextView) view(R.id.txt_repetition)).getText().toString());
        save();

        assertStored("Water the plants", at(day, 17, 45), "w3");
    }

    @Test
    public void newNoteOnChosenWeekDays() {
        newNote("Gym");
        pick(view(R.id.txt_date2), 2); // next <weekday>
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        // The next-weekday preset is the same weekday one week ahead, seven days from today.
        assertEquals(nextWeek.get(Calendar.DAY_OF_YEAR), editor().getNote().getScheduledCalendar().get(Calendar.DAY_OF_YEAR));
        pick(view(R.id.txt_time), 3); // night
        pick(view(R.id.txt_date2), 3); // choose days
        Dialog days = ShadowDialog.getLatestDialog();
        ((CheckBox) days.findViewById(R.id.chk_monday)).setChecked(true);
        ((CheckBox) days.findViewById(R.id.chk_friday)).setChecked(true);
        // Monday and Friday are Calendar 2 and 6, stored as repetition e2,6.
        days.findViewById(R.id.btn_accept_days).performClick();
        idle();
        save();

        Cursor c = row("Gym");
        assertEquals("e2,6", text(c, "repetition"));
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarmOf(c.getInt(c.getColumnIndexOrThrow("_ID"))));
        int weekday = when.get(Calendar.DAY_OF_WEEK);
        assertTrue(weekday == Calendar.MONDAY || weekday == Calendar.FRIDAY);
        assertEquals(app.getResources().getInteger(R.integer.night_hour), when.get(Calendar.HOUR_OF_DAY));
        // The alarm falls on one of the chosen days within eight days of now.
        assertTrue(when.getTimeInMillis() - System.currentTimeMillis() < 8 * 24 * 3600_000L);
    }

    @Test
    public void editingAStoredNoteUpdatesItsRowAndAlarm() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Reminder stored = TestSupport.storeNote(app, "Call mum", at(tomorrow, 9, 0).getTimeInMillis());
        String tone = "content://media/internal/audio/media/7";
        stored.setAlarmTone(tone);
        new NoteRepository(app).updateNote(stored, false);
        // onNoteAction is called as the list would call it, with a fresh copy of the note read
        // from the repository.
        start(); // the list hands on its own copy of the note
        ((NotesListFragment.NoteActionListener) activity).onNoteAction(2, NoteRepository.getAllNotes(app).get(0));
        idle();
        view(R.id.fab_edit).performClick();
        idle();
        ((EditText) view(R.id.edit_note)).setText("Call dad");
        pick(view(R.id.txt_time), 2); // evening
        save();

        Cursor c = MainActivity.readableDatabase.rawQuery("SELECT _id FROM note", null);
        // Exactly one row: saving the edit updated the note instead of inserting a new one.
        assertEquals(1, c.getCount());
        assertStored("Call dad", at(tomorrow, app.getResources().getInteger(R.integer.evening_hour), 0), "x");
        // Same id as before, and the tone set before editing is kept.
        assertEquals(stored.getId(), row("Call dad").getInt(0));
        assertEquals(tone, text(row("Call dad"), "alarm_tone"));
    }

    @Test
    public void savingWithoutTimeAsksFirst() {
        newNote("Someday");
        save();
        // Saving with no time set shows a warning and stores nothing until it is accepted.
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("noTimeWarningFragment");
        assertNotNull(warning);
        assertEquals(0, MainActivity.readableDatabase.rawQuery("SELECT _id FROM note", null).getCount());

        warning.getDialog().findViewById(R.id.accept).performClick();
        idle();
        row("Someday");
    }

    @Test
    public void alarmModeAndItsToneAreStored() {
        newNote("Wake up");
        pick(view(R.id.txt_date2), 1);
        pick(view(R.id.txt_time), 0);
        view(R.id.txt_noteType).performClick();
        assertEquals(activity.getString(R.string.alarm), ((TextView) view(R.id.txt_noteType)).getText().toString());
        // Read before save because switching to alarm mode sets the tone the row must hold.
        String tone = editor().getNote().getCustomRingtone();
        save();

        Cursor c = row("Wake up");
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("type")));
        assertEquals(tone, text(c, "alarm_tone"));
        // Alarm mode is also remembered as a user preference.
        assertTrue(activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getBoolean("alarm_mode", false));
    }

    @Test
    public void pickedStyleRecoloursAndIsStored() {
        newNote("Colours");
        pick(view(R.id.txt_date2), 1);
        pick(view(R.id.txt_time), 0);
        view(R.id.txt_letter_color).performClick();
        ListView styles = ShadowDialog.getLatestDialog().findViewById(R.id.list_styles);
        styles.performItemClick(null, 0, 0); // background 8 with blue text
        int blue = ContextCompat.getColor(app, R.color.blue);
        assertEquals(blue, ((EditText) view(R.id.edit_note)).getCurrentTextColor());
        // The editor's plain hint colour is Reminder's translucent one.
        assertEquals(ContextCompat.getColor(app, R.color.blue_trans_hint), ((EditText) view(R.id.edit_note)).getCurrentHintTextColor());
        save();

        Cursor c = row("Colours");
        // The style's background index and text colour are stored with the note.
        assertEquals(8, c.getInt(c.getColumnIndexOrThrow("bg_index")));
        assertEquals(blue, c.getInt(c.getColumnIndexOrThrow("text_color")));
    }

    @Test
    public void dictationInsertsAtCursorInTheChosenLanguage() {
        // Makes a speech recogniser look installed; without this the download dialog appears
        // instead, as the next test shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle details = new Bundle();
                details.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
                details.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList("en-US", "es-ES")));
                // Answers the language-details broadcast with en-US preferred and two supported
                // languages.
                setResultExtras(details);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        newNote("milk");
        // With the cursor then set at 0, the recognised word lands before milk and is capitalised
        // at the start, giving Buy milk.
        idle();
        ((EditText) view(R.id.edit_note)).setSelection(0);

        shadowOf(activity).clickMenuItem(R.id.action_language);
        idle();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        languages.getListView().performItemClick(null, 1, 0); // Spanish (Spain)
        idle();

        view(R.id.asr).performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The chosen language reaches the recognition request.
        assertEquals("es-ES", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("buy")));
        recognizer.triggerOnResults(results);

        assertEquals("Buy milk", ((EditText) view(R.id.edit_note)).getText().toString());
        assertEquals("Buy milk", editor().getNote().getBody());
    }

    @Test
    public void withoutRecogniserTheDownloadDialogAppears() {
        newNote("");
        view(R.id.asr).performClick();
        idle();
        // With no recogniser installed, tapping the mic opens this dialog.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("downloadAsrFragment"));
    }

    @Test
    public void changingNotificationToneOpensChannelSettingsAfterWarning() {
        newNote("Tone");
        view(R.id.txt_change_tone).performClick();
        idle();
        // Nothing is started before the warning is accepted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("changeToneWarningFragment");
        warning.getDialog().findViewById(R.id.accept).performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // Accepting opens the system settings of the app's notification channel.
        assertEquals("my_channel_01", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void ringtoneDialogListsFiltersSearchesAndReturnsThePick() throws Exception {
        // Registered under the MediaStore authority, so the app's media queries reach this
        // provider.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        media.add("internal", "/system/media/audio/alarms/Bell.ogg", "Bell", 1);
        media.add("internal", "/system/media/audio/alarms/Beep.ogg", "Beep", 1);
        // An external, non-alarm file: shown unfiltered, dropped by the alarm filter.
        media.add("external", "/sdcard/Music/Song.mp3", "Song", 0);
        newNote("Tone");
        view(R.id.txt_noteType).performClick(); // alarm mode picks its tone in the app
        view(R.id.txt_change_tone).performClick();
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mSelectRingtoneFragment")).getDialog();
        RecyclerView list = dialog.findViewById(R.id.list_audios);
        assertEquals(3, listed(list));
        ((CheckBox) dialog.findViewById(R.id.filter)).setChecked(true); // only alarms
        // 3 rows in all, 2 flagged as alarms, and only Bell matches bel.
        assertEquals(2, listed(list));
        ((EditText) dialog.findViewById(R.id.search_query)).setText("bel");
        assertEquals(1, listed(list));

        // RecyclerView creates no child views until measured and laid out, so the click below
        // needs this.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        list.getChildAt(0).performClick();
        dialog.findViewById(R.id.fab_accept_ringtone).performClick();
        idle();
        assertEquals("/system/media/audio/alarms/Bell.ogg", editor().getNote().getCustomRingtone());
        // No loader with id 0 on the activity's LoaderManager.
        assertNull(LoaderManager.getInstance(activity).getLoader(0)); // the search ran on the dialog's loaders
    }

    /** The number of rows once the dialog's loaders have answered. */
    private int listed(RecyclerView list) throws InterruptedException {
        int count = -1;
        // Polls up to 40 × 50 ms until two reads in a row agree, e.g. 0, then 3, then 3 returns 3;
        // count starts at -1 so the first pass always runs.
        for (int i = 0; i < 40 && count != list.getAdapter().getItemCount(); i++) {
            count = list.getAdapter().getItemCount();
            Thread.sleep(50);
            idle();
        }
        return count;
    }

    @Test
    public void tonePreviewPlaysAndStops() {
        // Sets the notification stream volume to 5 before the preview is tapped.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        newNote("Listen");
        ImageView play = view(R.id.img_play_tone);
        play.performClick();
        assertTrue(MainActivity.previewRingtone.isPlaying());
        // The play icon swaps to stop while the tone plays, and back when tapped again.
        assertEquals(R.drawable.ic_stop_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        assertFalse(MainActivity.previewRingtone.isPlaying());
        assertEquals(R.drawable.ic_play_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** The device's media store: audio rows per volume, queried with the caller's selection. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, title TEXT, title_key TEXT,"
                    + " artist TEXT, album TEXT, is_alarm INTEGER, is_notification INTEGER)");
            return true;
        }

        void add(String volume, String path, String title, int alarm) {
            // title_key is the lowercased title; artist and album are fixed and no row is a
            // notification.
            db.execSQL("INSERT INTO audio (volume, _data, title, title_key, artist, album, is_alarm, is_notification)"
                    + " VALUES (?, ?, ?, ?, '<unknown>', 'Tones', ?, 0)", new Object[]{volume, path, title, title.toLowerCase(), alarm});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment is the volume, e.g. internal; it goes first among the
            // arguments because the volume test comes first in the where clause.
            List<String> all = new ArrayList<>(Collections.singletonList(uri.getPathSegments().get(0)));
            if (args != null) all.addAll(Arrays.asList(args));
            // The caller's selection is parenthesised so its own ORs cannot widen the volume
            // filter.
            String where = "volume = ?" + (selection != null ? " AND (" + selection + ")" : "");
            return db.query("audio", projection, where, all.toArray(new String[0]), null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
