package com.pellania.reminder.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pellania.reminder.NoteRepository;

/**
 * Alarms do not survive a reboot: on BOOT_COMPLETED every active note's alarm is armed again.
 * NoteRepository enables this receiver once an alarm has been set from the UI.
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new NoteRepository(context).rescheduleAlarms();
        }
    }
}
