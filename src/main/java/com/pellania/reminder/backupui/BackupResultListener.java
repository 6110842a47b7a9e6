/*
 * Relays DriveBackupManager sign-in results to its BackupFragment: success rebuilds the fragment's
 * views, and either outcome hides the backup progress and dismisses any progress dialog that is
 * showing.
 */
package com.pellania.reminder.backupui;

import android.widget.Toast;

import com.pellania.reminder.backup.DriveBackupManager;

class BackupResultListener implements DriveBackupManager.SignInCallback {

    final BackupFragment owner;

    BackupResultListener(BackupFragment backupFragment) {
        owner = backupFragment;
    }

    @Override
    public void onSignedIn() {
        owner.setupViews();
        owner.hideBackupProgress();
        if (owner.progressDialog != null) owner.progressDialog.dismiss();
    }

    @Override
    public void onSignInFailed(String message) {
        owner.hideBackupProgress();
        if (owner.progressDialog != null) owner.progressDialog.dismiss();
        // The failure message goes straight to the user as a short toast.
        Toast.makeText(owner.getContext(), message, Toast.LENGTH_SHORT).show();
    }

}
