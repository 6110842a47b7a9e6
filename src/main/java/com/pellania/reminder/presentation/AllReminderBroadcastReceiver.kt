/*
 * Receives system and app broadcasts and turns each recognized one into an action object, which it
 * passes with this receiver to m0_2.p. It handles boot completion, the app's START_ALARM action,
 * user unlock and changes to the exact-alarm permission. A null action, a cancelling extra set to
 * true, or any other action does nothing. Unlock handling depends on a timestamp that MainActivity
 * keeps.
 */
package com.pellania.reminder.presentation

import notifications.NotificationHelper
import scheduling.AlarmScheduler
import domain.DataRepository
import domain.NoteRepository
import domain.Workers
import components.BootCompletedAction
import components.ExactAlarmPermissionAction
import components.StartAlarmAction
import components.UserPresentAction
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.internal.play_billing.m0_2
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class AllReminderBroadcastReceiver : BroadcastReceiver() {
    @Inject
    lateinit var alarmScheduler: AlarmScheduler
    @Inject
    lateinit var alarmRepository: DataRepository
    @Inject
    lateinit var reminderRepository: DataRepository
    @Inject
    lateinit var noteRepository: NoteRepository
    @Inject
    lateinit var notificationHelper: NotificationHelper
    @Inject
    lateinit var workers: Workers

    var enabled = true
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // ─── Intent extras ──────────────────────
        val cancelling =  intent.getBooleanExtra("cancelling", false)

        // A cancelling extra set to true suppresses every branch below, including boot handling.
        if (action == null || cancelling) return

        when (action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                m0_2.p(this, BootCompletedAction(this))
            }
            "com.pellania.reminder.START_ALARM" -> {
                m0_2.p(this, StartAlarmAction(this, intent, context))
            }
            in listOf(Intent.ACTION_USER_PRESENT) -> {
                val now = System.currentTimeMillis()
                // Skip when the saved timestamp is less than a second old
                if (now - MainActivity.savedTimestamp > 1000) {
                    m0_2.p(this, UserPresentAction(this))
                } else return
            }
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED  -> {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // S..<TIRAMISU covers only API 31 and 32; on other versions, or while exact alarms
                // are still denied, the broadcast is ignored.
                if (Build.VERSION.SDK_INT in Build.VERSION_CODES.S..<Build.VERSION_CODES.TIRAMISU && alarmManager.canScheduleExactAlarms()) {
                    m0_2.p(this, ExactAlarmPermissionAction(this))
                }
            }
        }
    }
}
