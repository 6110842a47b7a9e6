/*
 * Decides, once Drive sign-in succeeds, whether the notes database should be restored from a
 * remote backup. On first launch, a found backup starts the backup service in "restore" mode
 * behind a progress dialog, and no backup stores a restore_was_checked flag. On later launches a
 * check runs only when no backup date was ever saved; restore then happens only if there is no
 * local database, and a backup job is scheduled when no remote backup exists. A failed sign-in
 * dismisses the progress dialog and shows the error text.
 */
package com.pellania.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.pellania.reminder.backup.DriveBackupManager;
import com.pellania.reminder.backupui.BackupFragment;

import java.io.File;

class BackupCheckCallback implements DriveBackupManager.SignInCallback {
        final MainActivity activity;

        BackupCheckCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSignedIn() {
            File dbFile = activity.getDatabasePath(NoteDatabaseHelper.DATABASE_NAME);
            if (activity.isFirstLaunch) {
                // The result is handled inside runOnUiThread, so the dialog, receiver and service
                // calls below run on the UI thread.
                activity.backupManager.checkBackupExists(dbFile,
                        exists -> activity.runOnUiThread(() -> {
                            if (exists) {
                                activity.dismissProgressDialog();
                                activity.showRestoreProgressDialog();
                                activity.registerRestoreReceiver();
                                BackupFragment.startBackupService(activity, "restore");
                                Log.i("Tolvaro", "There was a backup file");
                            } else {
                                SharedPreferences.Editor editor = activity.preferences.edit();
                                // A first launch with no remote backup only records that the check
                                // was done; no service is started.
                                editor.putBoolean("restore_was_checked", true);
                                editor.apply();
                                Log.i("Tolvaro", "There was not a backup file");
                                activity.dismissProgressDialog();
                            }
                        }));
            } else {
                Log.i("Tolvaro", "It's an update");
                SharedPreferences prefs = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                // A stored date of 0 means no backup date was ever saved, and that is the only
                // case checked below; any other value skips the check entirely.
                long lastBackupDate = prefs.getLong("backup_last_date", 0);
                // Read before the asynchronous check, so the callback acts on whether a local
                // database existed at sign-in.
                boolean dbExists = NoteRepository.doDatabaseExists(activity);
                if (lastBackupDate == 0) {
                    activity.backupManager.checkBackupExists(dbFile,
                            exists -> activity.runOnUiThread(() -> {
                                if (exists) {
                                    Log.i("Tolvaro", "There was a backup file");
                                    activity.dismissProgressDialog();
                                    // A local database is never overwritten here: restore runs
                                    // only when none exists, while the progress dialog is
                                    // dismissed in both cases.
                                    if (!dbExists) {
                                        activity.showRestoreProgressDialog();
                                        activity.registerRestoreReceiver();
                                        BackupFragment.startBackupService(activity, "restore");
                                    }
                                } else {
                                    Log.i("Tolvaro", "There was not a backup file");
                                    activity.dismissProgressDialog();
                                    // No remote backup on an update leads to scheduling a backup
                                    // job instead of a restore.
                                    BackupFragment.scheduleBackupJob(activity);
                                }
                            }));
                }
            }
        }

        @Override
        public void onSignInFailed(String error) {
            // Dismissing first clears the progress dialog that is still open while sign-in is
            // pending.
            activity.dismissProgressDialog();
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
    }
