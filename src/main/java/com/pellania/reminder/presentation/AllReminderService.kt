/*
 * Runs as a started service that cannot be bound and that carries out alarm and notification
 * commands delivered as intent actions. onStartCommand maps each action string to its work.
 * Postpone and launch actions run as coroutine blocks on an IO scope tied to the service's
 * lifetime, while stopping an alarm and removing a notification run directly and end the service
 * with stopSelf. The companion holds process-wide state, including a wake lock that stopAlarm
 * releases, and two helpers that reschedule a note through NoteScheduler and then finish on the
 * main thread. While the service exists it listens for screen-on and screen-off broadcasts.
 */
package com.pellania.reminder.presentation

import receivers.PowerButtonOffReceiver
import model.Note
import domain.NotePlayer
import domain.NoteRepository
import domain.NoteScheduler
import components.AlarmPostpone10MinAction
import components.AlarmPostpone1hAction
import components.BaseService
import components.LaunchAlarmAction
import components.NotificationPostpone10MinAction
import components.NotificationPostpone1hAction
import components.PostponeAlarmAction
import components.PostponeNoteAction
import components.TimeoutAction
import components.TonePlayer
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.hilt.android.AndroidEntryPoint
import util.IdGenerator
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class AllReminderService : BaseService() {
    @Inject lateinit var getNote: NoteRepository
    @Inject lateinit var postponeNote: NoteScheduler
    @Inject lateinit var notificationPlayer: NotePlayer
    @Inject lateinit var alarm: NoteScheduler
    @Inject lateinit var tonePlayer: TonePlayer

    var firstRun = true

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it is only valid
     * between those two calls.
     */
    lateinit var powerButtonOffReceiver: PowerButtonOffReceiver

    companion object {
        val idGenerator = IdGenerator(24)
        /**
         * Shared by every instance of the service; stopAlarm releases it only when it is non-null
         * and held.
         */
        @SuppressLint("StaticFieldLeak")
        var wakeLock: PowerManager.WakeLock? = null

        var alarmActive = false
        var activeNoteId: Int = -1

        // Moves the note by the given delay and continues on the main thread with the result
        suspend fun postponeNotification(service: AllReminderService, context: Context, note: Note, delayMillis: Long) {
            // The !! throws if the note has no id. The time passed to postpone is absolute: with
            // delayMillis 600_000 and the clock at T, the note is rescheduled for T + 600_000 ms.
            // The action built from that result becomes the withContext block.
            val postponeAction = PostponeNoteAction(context, service.postponeNote.postpone(note.id!!, System.currentTimeMillis() + delayMillis))
            withContext(Dispatchers.Main, postponeAction)
        }

        /**
         * Unlike postponeNotification, this cancels the given notification before rescheduling,
         * and it finishes with PostponeAlarmAction.
         */
        suspend fun postponeAlarm(
            service: AllReminderService,
            context: Context,
            note: Note,
            notificationId: Int,
            delayMillis: Long
        ) {
            // Cancel notification
            service.cancelNotification(notificationId)

            val postponeAction = PostponeAlarmAction(context, service.postponeNote.postpone(note.id!!, System.currentTimeMillis() + delayMillis))
            withContext(Dispatchers.Main, postponeAction)
        }
    }

    private val job = Job()
    /**
     * Work runs on Dispatchers.IO; cancelling job in onDestroy cancels every block still running
     * in this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + job)

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        powerButtonOffReceiver = PowerButtonOffReceiver(this)
        registerReceiver(powerButtonOffReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        unregisterReceiver(powerButtonOffReceiver)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val action = intent.action
        // Without a noteId extra, -1 is passed on to the actions and to cancelNotification.
        val extraNoteId = intent.getIntExtra("noteId", -1)

        if (action != null) {
            when (action){
                "com.pellania.reminder.ALARM_POSTPONE_1H" -> {
                    // launch returns at once, so onStartCommand does not wait for the work, and
                    // the service stays running until an action stops it.
                    serviceScope.launch(block = AlarmPostpone1hAction(this, extraNoteId, this))
                }
                "com.pellania.reminder.ALARM_POSTPONE_10MIN" -> {
                    serviceScope.launch(block = AlarmPostpone10MinAction(this, extraNoteId, this))
                }
                "com.pellania.reminder.LAUNCH_ALARM" -> {
                    serviceScope.launch(block = LaunchAlarmAction(this, extraNoteId, this))
                }
                "com.pellania.reminder.ALARM_STOP" -> stopAlarm(this, intent, extraNoteId)

                "com.pellania.reminder.NOTIFICATION_POSTPONE_1H" -> {
                    serviceScope.launch(block = NotificationPostpone1hAction(this, extraNoteId, this))
                }
                "com.pellania.reminder.NOTIFICATION_POSTPONE_10MIN" -> {
                    serviceScope.launch(block = NotificationPostpone10MinAction(this, extraNoteId, this))
                }
                "com.pellania.reminder.REMOVE_NOTIFICATION" -> {
                    // The note id doubles as the notification id here, so the notification must
                    // have been posted under the note's id.
                    cancelNotification(extraNoteId)
                    stopSelf()
                }
                "volume_stop_increasing" -> {
                    tonePlayer.playContinuously = false
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service by itself if its process
        // is killed.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when a time-limited foreground service reaches its limit; the
     * follow-up work runs as TimeoutAction on the IO scope.
     */
    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        serviceScope.launch(block = TimeoutAction(this))
    }

    fun cancelNotification(notificationId: Int) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    private fun stopAlarm(context: Context, intent: Intent?, extraNoteId: Int) {
        // The finish broadcast is sent only when the intent carries stopFromNoti set to true.
        if (intent?.getBooleanExtra("stopFromNoti", false) == true) {
            sendFinishActivityBroadcast()
        }
        tonePlayer.stop(context)
        cancelNotification(extraNoteId)

        // Checking isHeld first means release is only called on a lock that is currently held.
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
        }
        stopSelf()
    }

    private fun sendFinishActivityBroadcast() {
        // Asks a listening activity to finish
        val intent = Intent("finishActivity")
        // Sent through LocalBroadcastManager, so only receivers registered with it in this app's
        // process for the finishActivity action receive it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
