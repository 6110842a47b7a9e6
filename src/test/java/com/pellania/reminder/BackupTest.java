package com.pellania.reminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.backup.BackupService;
import com.pellania.reminder.backup.DriveBackupManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String ME = "me@gmail.com";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        DriveBackupManager.inProgress = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ME, "com.google"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Launches the app and answers its invitation to sign in to Drive. */
    private MainActivity launch(boolean signIn) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("backupWarningDialog");
        ((AlertDialog) warning.getDialog()).getButton(signIn ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> activity.progressDialog == null);
        return activity;
    }

    /** Runs the BackupService that the app started, as the system would. */
    private void runBackupService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void backUpNowPutsTheDatabaseInDriveAndShowsDateAndSize() throws Exception {
        MainActivity activity = launch(true);
        TestSupport.storeNote(app, "Dentist", System.currentTimeMillis() + 86400000L);
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        idle();
        activity.findViewById(R.id.btn_backup).performClick();
        runBackupService();
        TextView info = activity.findViewById(R.id.backup_date_size);
        waitFor(() -> !info.getText().toString().contains("Never"));

        File db = app.getDatabasePath("Reminder.db");
        File copy = new File(app.getCacheDir(), "Reminder.db");
        DriveBackupManager drive = new DriveBackupManager(activity);
        drive.initDriveService(app);
        System.out.println("INFO " + info.getText());
        for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) Files.walk(RuntimeEnvironment.getTempDirectory().getBasePath())::iterator) if (f.toString().contains("drive")) System.out.println(f);
        drive.downloadBackup(copy, new DriveBackupManager.BackupCallback() { public void onCompleted() {System.out.println("DL ok");} public void onFailed() {System.out.println("DL fail");} });
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath()));
        System.out.println(info.getText());
    }
}
