/*
 * Runs a started service that copies the app's SQLite database to or from the Drive app data
 * folder on a worker thread, while it shows an ongoing low-priority notification. Each start
 * command reads a "backupText" extra, shows the notification and measures the database file. It
 * then hands the file to a DriveBackupManager whose Drive client is built from the last signed-in
 * Google account. Outcomes come back through BackupCallback implementations, which broadcast a
 * status through sendStatus and then stop the service. With no signed-in account it broadcasts
 * "no_account" and stops at once.
 */
package com.pellania.reminder.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.pellania.reminder.MainActivity;
import com.pellania.reminder.R;

import java.io.File;

public class BackupService extends Service {

    /**
     * Held so that onDestroy and onTaskRemoved can cancel the notification posted under id 10; it
     * stays null until the first start command.
     */
    private NotificationManagerCompat notificationCompat;
    private File backupFile;
    /**
     * Byte length of the database file, read when the start command runs and before any upload
     * begins; File.length gives 0 when the file does not exist.
     */
    private long backupSize = 0;
    /**
     * Built with the no-argument constructor, so it has no Activity; only its Drive methods are
     * used here.
     */
    private DriveBackupManager driveBackup;

    /* This service will be in charge of backing up and restoring a user account to and from
    * its online data */

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the notification that was posted under id 10 on devices below Android O.
        if (notificationCompat != null) {
            notificationCompat.cancel(10);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Setting the notification text based on the service action
        String backupText = intent.getStringExtra("backupText");
        String notificationTitle = getString(R.string.backup_in_progress);
        String notificationText = getString(R.string.uploading);

        // Only the value "restore" switches to the restore texts; any other value keeps the backup
        // texts and, further down, takes the upload path.
        if (backupText.equals("restore")) {
            notificationTitle = getString(R.string.restore_in_progress);
            notificationText = getString(R.string.downloading);
        }

        // Channels exist only from Android O; creating a channel whose id already exists does not
        // add a second one, so repeating this on every start still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel("backupChannel", "Backup", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("Backup & Restore progress");
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Declaring a pending intent which will take the user to the main activity when the notification is clicked
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("intentOrigin", "backupService");
        // FLAG_UPDATE_CURRENT makes an existing matching pending intent take this intent's extras
        // instead of keeping older ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Building the notification
        notificationCompat = NotificationManagerCompat.from(this);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "backupChannel");
        notification.setContentTitle(notificationTitle);
        notification.setContentText(notificationText);
        notification.setColor(this.getResources().getColor(R.color.colorPrimary));
        notification.setSmallIcon(R.drawable.ic_reminder_png);
        notification.setOngoing(true);
        notification.setContentIntent(pendingIntent);
        notification.setPriority(NotificationCompat.PRIORITY_LOW);
        // A maximum of 100 with indeterminate set to true draws a moving bar with no percentage,
        // since the transfer reports no progress.
        notification.setProgress(100, 0, true);

        Notification progressNotification = notification.build(); //building the notification

        // From Android O the service is promoted to the foreground with notification id 1; older
        // versions only post the notification under id 10, which is the id cancelled in onDestroy
        // and onTaskRemoved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, progressNotification);
        } else {
            notificationCompat.notify(10, progressNotification);
        }

        // Getting the database and its size
        backupFile = getDatabasePath("Reminder.db");
        // For example, a 40960-byte database gives 40960 here, and that value is later saved as
        // backup_last_size, because the length is read only once, before the upload.
        backupSize = backupFile.length();

        // Starting the drive backup manager
        driveBackup = new DriveBackupManager();

        // If theres an signed in user
        if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) != null) {
            // initializing the drive service
            driveBackup.initDriveService(getApplicationContext());

            // Local copies handed to the worker threads
            final DriveBackupManager manager = driveBackup;
            // The thread reads these locals instead of the fields, so a later start command that
            // reassigns the fields does not change the file, size or manager an upload already in
            // flight is using.
            final File databaseFile = backupFile;
            final long databaseSize = backupSize;

            if (backupText.equals("restore")) { //restoring the database
                final RestoreCallback restoreCallback = new RestoreCallback(this);
                // The restore outcome is reported by RestoreCallback, which holds this service so
                // that it can broadcast the result and stop the service.
                new Thread(() -> manager.downloadBackup(databaseFile, restoreCallback)).start();

            } else { //backing up the database
                DriveBackupManager.BackupCallback backupCallback = new DriveBackupManager.BackupCallback() {
                    @Override
                    public void onCompleted() {
                        long date = System.currentTimeMillis(); // Current time

                        Bundle bundle = new Bundle();
                        bundle.putLong("backup_size", databaseSize);
                        bundle.putLong("backup_date", date);

                        // The same date and size go both into the broadcast bundle and into
                        // preferences; apply writes them asynchronously.
                        SharedPreferences sharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        prefsEditor.putLong("backup_last_date", date);
                        prefsEditor.putLong("backup_last_size", databaseSize);
                        prefsEditor.apply();

                        // Both callbacks run on the upload thread, not on the main thread.
                        sendStatus("completed", 0, bundle);

                        stopSelf();
                    }

                    @Override
                    public void onFailed() {
                        sendStatus("status_error", 1, null);

                        stopSelf();
                    }
                };

                // Set before the thread starts; uploadBackup clears it again before it calls
                // either callback.
                DriveBackupManager.inProgress = true;
                new Thread(() -> manager.uploadBackup(databaseFile, backupCallback)).start();
            }

        } else { //no account signed in
            // Uses code 0 here, as "completed" does; the error statuses use code 1.
            sendStatus("no_account", 0, null);

            stopSelf();
        }

        // With START_NOT_STICKY, a service whose process is killed is not recreated, so an
        // interrupted transfer is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        if (notificationCompat != null) {
            notificationCompat.cancel(10);
        }
    }

    /**
     * Sends the outcome as a local broadcast with action "intentWithProgress", carrying the
     * status, the code and a bundle that is null except for completed backups; only receivers in
     * this process get it.
     */
    final void sendStatus(String status, int code, Bundle bundle) {
        Intent intent = new Intent("intentWithProgress");
        intent.putExtra("status", status);
        intent.putExtra("code", code);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
