/*
 * Reports a finished restore to BackupService as a local broadcast, "restore completed" or
 * "status_error", both with code 1, and then stops the service.
 */
package com.pellania.reminder.backup;

class RestoreCallback implements DriveBackupManager.BackupCallback {

    final BackupService service;

    RestoreCallback(BackupService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        service.sendStatus("restore completed", 1, null);
        service.stopSelf();
    }

    @Override
    public void onFailed() {
        service.sendStatus("status_error", 1, null);
        service.stopSelf();
    }
}
