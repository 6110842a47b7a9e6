/*
 * Runs a WorkManager backup job. It uploads through RemoteBackupHelper only when there are notes,
 * a Google account is signed in and AppState shows no backup already running. After a successful
 * upload it records the backup time and the database file size both in BackupInfoStore and in the
 * preferences DataStore. The worker reports success when the upload is skipped or succeeds. It
 * asks WorkManager for a retry when the upload returns an error or any other result.
 */
package com.pellania.reminder.presentation.workers

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import backup.BackupInfoStore
import backup.BackupResult
import backup.RemoteBackupHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.pellania.reminder.data.db.NoteDatabase
import data.PreferenceKeys
import data.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.AppState

class BackUpWorker(
    private val mContext: Context,
    params: WorkerParameters,
    private val remoteBackupHelper: RemoteBackupHelper,
    private val noteDatabase: NoteDatabase,
) :
    CoroutineWorker(mContext, params) {

    override suspend fun doWork(): Result {
        val noteDao = noteDatabase.noteDao()
        // Starts true so that a skipped backup (no notes, no account, or one already running)
        // still reports success rather than a retry.
        var backupSucceeded = true
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext)
        val isSignedIn = lastSignedInAccount != null
        val hasData = noteDao.countNotes() > 0
        // All three conditions must hold; countNotes runs before the check, so the database is
        // queried even when no account is signed in.
        if (hasData && isSignedIn && !AppState.backupRunning)
            withContext(Dispatchers.Default) {
                backupSucceeded = performBackup()
            }
        return if (backupSucceeded)
            Result.success()
        else
            Result.retry()
    }

    private suspend fun performBackup(): Boolean {
        return remoteBackupHelper.upload().let {
            when (it) {
                is BackupResult.Error -> {
                    Log.i("Backup", "Error: ${it.message}")
                    false
                }

                BackupResult.Success -> {
                    // Loads the stored info first so copy keeps its remaining fields and replaces
                    // only the first two positional properties with the new time and size.
                    val backupInfo = BackupInfoStore.load(mContext)
                    // Captured once and used for both DataStore entries, so those two always
                    // agree.
                    val backupDate = System.currentTimeMillis()
                    // File.length() gives the database file size in bytes, or 0 if the file does
                    // not exist.
                    val length = remoteBackupHelper.context.getDatabasePath("Reminder.db").length()
                    BackupInfoStore.save(
                        mContext,
                        backupInfo.copy(
                            System.currentTimeMillis(),
                            remoteBackupHelper.context.getDatabasePath("Reminder.db").length(),
                        ),
                    )
                    val params = Bundle()
                    params.putLong("backup_size", length)
                    params.putLong("backup_date", backupDate)
                    // Each edit is its own DataStore transaction, so the date and the size are
                    // committed one after the other rather than together.
                    mContext.dataStore.edit { preferences ->
                        preferences[PreferenceKeys.LAST_BACKUP_DATE] = backupDate
                    }
                    mContext.dataStore.edit { preferences ->
                        preferences[PreferenceKeys.LAST_BACKUP_SIZE] = length
                    }

                    true
                }

                else -> false
            }
        }
    }
}
