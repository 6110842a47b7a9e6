/*
 * Tests of backup and restore to Google Drive driven through MainActivity's backup screen. Each
 * test resets static state, registers a Google account and answers the backup invitation on
 * launch, signing in or declining. A backup or restore runs in BackupService, which Robolectric
 * does not start by itself, so runBackupService builds it from the started-service intent; Drive
 * calls finish on worker threads, so waitFor polls while draining the main looper. Results are
 * read from views, the user_preferences file, the note repository, scheduled alarms and the Drive
 * copy itself. The backup-checker helpers find the job the app armed through AlarmManager and run
 * it in MyJobService.
 */
package com.pellania.reminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.pellania.reminder.backup.BackupService;
import com.pellania.reminder.backup.DriveBackupManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Backup and restore through Google Drive (the Drive and sign-in stand-ins of stubs/test). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String ME = "me@gmail.com";
    /**
     * Now rounded down to the whole minute plus one day, e.g. 10:15:42.500 today gives
     * 10:15:00.000 tomorrow; computed once at class load and compared against alarm trigger times.
     */
    private static final long DUE = System.currentTimeMillis() / 60000 * 60000 + 86400000L;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // This static flag outlives a test; the checker test later waits for it to turn false.
        DriveBackupManager.inProgress = false;
        app = RuntimeEnvironment.getApplication();
        // Gives sign-in an account to choose; the account-switching test adds a second one.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ME, "com.google"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the Drive calls run on worker threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 × 20 ms = 10 s, draining the main looper after each sleep so callbacks posted
        // from worker threads run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean progressShown(MainActivity activity) {
        // The progress dialog's fragment tag; tests treat its absence as the end of sign-in,
        // backup or restore work.
        return activity.getSupportFragmentManager().findFragmentByTag("onProgressFragment") != null;
    }

    /** Launches the app and answers its invitation to sign in to Drive. */
    private MainActivity launch(boolean signIn) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Each launch is expected to show this invitation; without it warning is null and the next
        // line throws. Positive signs in, negative declines.
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("backupWarningDialog");
        ((AlertDialog) warning.getDialog()).getButton(signIn ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return activity;
    }

    /** Launches the app and signs in to Drive at its invitation (no backup there yet). */
    private MainActivity signedIn() throws InterruptedException {
        MainActivity activity = launch(true);
        // Sign-in shows the progress fragment, so the helper returns only once it is gone.
        waitFor(() -> !progressShown(activity));
        return activity;
    }

    private static void openBackup(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        idle();
    }

    /** Runs the BackupService that the app started, as the system would. */
    private void runBackupService() {
        // getNextStartedService removes the intent from the queue, so each call consumes one
        // start; startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1);
    }

    /** Taps "back up now" on the open backup screen and lets the backup finish. */
    private void backUp(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_backup).performClick();
        runBackupService();
        // The backup layout's progress block goes back to GONE when the upload finishes.
        waitFor(() -> activity.findViewById(R.id.lay_progress_backup).getVisibility() == View.GONE);
    }

    private static void choose(MainActivity activity, String tag, int index) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Clicks list entry index with a null view and id equal to the position.
        list.performItemClick(null, index, index);
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ScheduledAlarm alarmOf(Reminder note) {
        // Null when no alarm is armed for the note, which the restore test relies on after
        // deleting it.
        return TestSupport.alarmOf(app, note.getId());
    }

    private boolean hasNote(String title) {
        for (Reminder note : NoteRepository.getAllNotes(app)) {
            if (title.equals(note.getTitle())) return true;
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        // The loop condition rechecks ViewGroup so leaf views end the search at once; a match
        // needs the whole text to be equal.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Mobile data is always connected here, so wifi false leaves the phone on mobile data rather
     * than offline.
     */
    private void onWifi(boolean wifi) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(connectivity).setActiveNetworkInfo(wifi ? wifiInfo : mobile);
    }

    /** The backup-checker job that the app armed, or null. */
    private Intent backupChecker() {
        Intent job = null;
        // Keeps the last scheduled alarm whose saved intent carries the job tag backup-checker;
        // stays null when none does.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("backup-checker".equals(intent.getStringExtra("com.firebase.jobdispatcher.TAG"))) job = intent;
        }
        return job;
    }

    /** The backup-checker job armed by the app goes off; true if it started a backup. */
    private boolean runBackupChecker() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the job is armed 2 s after a check
        Intent job = backupChecker();
        // Empties the started-service queue so the peek below sees only a service the job itself
        // started.
        while (shadowOf(app).getNextStartedService() != null) { }
        Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        // peek leaves the intent queued, so runBackupService can still take it afterwards.
        return shadowOf(app).peekNextStartedService() != null;
    }

    @Test
    public void backUpNowPutsTheDatabaseInDriveAndShowsDateAndSize() throws Exception {
        MainActivity activity = signedIn();
        TestSupport.storeNote(app, "Dentist", DUE);
        openBackup(activity);
        backUp(activity);

        File db = app.getDatabasePath(NoteDatabaseHelper.DATABASE_NAME);
        SharedPreferences prefs = app.getSharedPreferences("user_preferences", 0);
        // Size is whole kilobytes by integer division, e.g. a 20,479-byte database shows 19 KB and
        // one of 20,480 bytes shows 20 KB.
        assertEquals(app.getString(R.string.date) + " " + DateFormat.format("dd/MM/yyyy kk:mm:ss", prefs.getLong("backup_last_date", 0))
                + "\n" + app.getString(R.string.size) + " " + db.length() / 1024 + " KB", text(activity, R.id.backup_date_size));
        File copy = new File(app.getCacheDir(), NoteDatabaseHelper.DATABASE_NAME);
        // Downloads the backup with a fresh manager and compares it byte for byte with the local
        // database, proving the whole file was uploaded.
        DriveBackupManager drive = new DriveBackupManager(activity);
        drive.initDriveService(app);
        drive.downloadBackup(copy, null);
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath()));

        // A backup made from the screen arms no checker; only a later launch does.
        assertNull(backupChecker());
        Robolectric.buildActivity(MainActivity.class).setup(); // the next launch arms the automatic backup
        assertNotNull(backupChecker());
    }

    @Test
    public void restoreBringsTheBackedUpNotesBackAndRearmsTheirAlarms() throws Exception {
        MainActivity activity = signedIn();
        Reminder note = TestSupport.storeNote(app, "Dentist", DUE);
        openBackup(activity);
        backUp(activity);
        activity.onBackPressed();
        // Deleting the note also cancels its alarm, so the alarm found at the end can only come
        // from the restore.
        new NoteRepository(app).deleteNote(note);
        assertNull(alarmOf(note));

        openBackup(activity);
        Button button = activity.findViewById(R.id.btn_backup);
        // The button turns into restore once the app has found the backup on Drive, which happens
        // asynchronously.
        waitFor(() -> button.getText().toString().equals(app.getString(R.string.restore)));
        File store = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("drive-standin").toFile(), ME);
        // The account's Drive folder holds the backup content next to .json files; the content is
        // the one file without that suffix.
        File content = store.listFiles((dir, name) -> !name.endsWith(".json"))[0];
        // Moving the content away makes the download fail.
        File aside = new File(store.getParent(), "aside");
        assertTrue(content.renameTo(aside)); // the download fails: an error, not a restore
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        idle();
        runBackupService();
        waitFor(() -> !progressShown(activity));
        assertEquals(app.getString(R.string.backup_error), ShadowToast.getTextOfLatestToast());
        // The error is reported by exactly one new toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount()); // told once
        assertTrue(aside.renameTo(content));

        button.performClick();
        idle();
        // Progress is up before the service has even run.
        assertTrue(progressShown(activity));
        runBackupService();
        waitFor(() -> !progressShown(activity));

        assertTrue(hasNote("Dentist"));
        // The restored note gets its alarm back at the original due time.
        assertEquals(DUE, alarmOf(note).triggerAtTime);
    }

    @Test
    public void firstLaunchWithABackupAndNoNotesRestoresIt() throws Exception {
        MainActivity old = signedIn();
        Reminder note = TestSupport.storeNote(app, "Dentist", DUE);
        openBackup(old);
        backUp(old);
        old.onBackPressed();
        // installed afresh: no database, no settings, no alarms, nobody signed in
        app.getSystemService(AlarmManager.class).cancel(alarmOf(note).operation);
        // Static state, database, settings, sign-in record and the note's alarm are cleared, while
        // the Drive folder keeps the backup.
        TestSupport.resetStatics();
        app.deleteDatabase(NoteDatabaseHelper.DATABASE_NAME);
        app.getSharedPreferences("user_preferences", 0).edit().clear().commit();
        app.getSharedPreferences("com.google.android.gms.signin", 0).edit().clear().commit();

        MainActivity activity = launch(true);
        // After sign-in the app starts the restore service by itself, without any tap.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(progressShown(activity));
        runBackupService();
        waitFor(() -> !progressShown(activity));
        // The restored note appears in the main list.
        assertTrue(shows(activity.findViewById(R.id.list_notes), "Dentist"));
        assertEquals(DUE, alarmOf(note).triggerAtTime);
    }

    @Test
    public void periodAndNetworkChoicesAreKeptAndTheCheckerJobBacksUpOnlyWhenDueOnAnAllowedNetwork() throws Exception {
        onWifi(false);
        MainActivity activity = launch(false);
        TestSupport.storeNote(app, "Dentist", DUE);
        openBackup(activity); // signs in, finds no backup and arms the backup checker
        waitFor(() -> !progressShown(activity));

        activity.findViewById(R.id.backup_period).performClick();
        idle();
        // The network dialog reuses this fragment tag, so the same helper picks from both lists.
        choose(activity, "backupPeriodFragment", 2);
        activity.findViewById(R.id.backup_wifi_network).performClick();
        idle();
        choose(activity, "backupPeriodFragment", 0);
        SharedPreferences prefs = app.getSharedPreferences("user_preferences", 0);
        // Both choices are stored as list indices and shown as the matching entries of their
        // string arrays.
        assertEquals(2, prefs.getInt("backup_period", -1));
        assertEquals(0, prefs.getInt("backup_network", -1));
        assertEquals(app.getResources().getStringArray(R.array.period_options)[2], text(activity, R.id.backup_period_txt));
        assertEquals(app.getResources().getStringArray(R.array.backup_network_options)[0], text(activity, R.id.backup_network_txt));

        // The backup is due but the network choice is Wi-Fi only and the phone is on mobile data,
        // so the job starts nothing.
        assertTrue(!runBackupChecker()); // due, but Wi-Fi only and on mobile data
        onWifi(true);
        assertTrue(runBackupChecker());
        runBackupService();
        // Waits until the run has ended and recorded its date.
        waitFor(() -> !DriveBackupManager.inProgress && prefs.getLong("backup_last_date", 0) > 0);
        // A backup made today is not due again, so the job starts nothing even on Wi-Fi.
        assertTrue(!runBackupChecker()); // backed up today: not due
    }

    @Test
    public void switchingTheGoogleAccountSignsInWithTheChosenOne() throws Exception {
        String other = "other@gmail.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(other, "com.google"));
        // Lets the app list the device's Google accounts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity activity = signedIn();
        openBackup(activity);
        assertEquals(ME, text(activity, R.id.backup_account_txt));

        activity.findViewById(R.id.backup_account).performClick();
        idle();
        // Picks the second entry, expected to be the added account.
        choose(activity, "googleEmailsFragment", 1);
        waitFor(() -> !progressShown(activity));
        assertEquals(other, GoogleSignIn.getLastSignedInAccount(app).getEmail());
        assertEquals(other, text(activity, R.id.backup_account_txt));
    }

    @Test
    public void cancellingARunningBackupHidesItsProgress() throws Exception {
        MainActivity activity = signedIn();
        TestSupport.storeNote(app, "Dentist", DUE);
        openBackup(activity);
        activity.findViewById(R.id.btn_backup).performClick();
        // Progress shows on the click itself, before any service runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_progress_backup).getVisibility());

        activity.findViewById(R.id.cancel_backup).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.lay_progress_backup).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_backup).getVisibility());
        // Cancelling stops the backup service, recorded as a stopped service.
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
