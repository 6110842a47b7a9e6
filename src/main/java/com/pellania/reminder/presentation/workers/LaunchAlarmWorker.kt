package com.pellania.reminder.presentation.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import audio.TonePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import data.BillingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import usecases.GetNote
import usecases.NotifyAlarmSilently

/**
 * Returns success at once and shows the note's alarm notification in a detached coroutine that
 * WorkManager does not track or cancel.
 */
class LaunchAlarmWorker(
    private val mContext: Context,
    private val params: WorkerParameters,
    private val billingManager: BillingManager,
    private val notifyAlarmSilently: NotifyAlarmSilently,
    private val tonePlayer: TonePlayer,
    private val getNote: GetNote,
) : ListenableWorker(mContext, params) {

    override fun startWork(): ListenableFuture<Result> {
        CoroutineScope(Dispatchers.Default).launch {
            // A missing "noteId" input reaches getNote as -1.
            val note = getNote(params.inputData.getInt("noteId", -1))
            if (active) notifyAlarmSilently(note)
        }
        return Futures.immediateFuture(Result.success())
    }

    private var active = true

    /**
     * Does not clear active, so a stop request does not stop the notification.
     */
    override fun onStopped() {
    }

}
