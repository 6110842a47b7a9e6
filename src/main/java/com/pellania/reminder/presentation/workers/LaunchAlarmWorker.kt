/*
 * Runs a WorkManager job for one note's alarm. startWork reads noteId from the input data,
 * defaulting to -1, fetches the note with GetNote and passes it to NotifyAlarmSilently, all inside
 * a coroutine on Dispatchers.Default. The returned SettableFuture is completed from that
 * coroutine, so WorkManager waits until the calls finish. The active flag gates only the
 * notification call, not the note lookup.
 */
package com.pellania.reminder.presentation.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import audio.TonePlayer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import data.BillingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import usecases.GetNote
import usecases.NotifyAlarmSilently

/**
 * Shows the note's alarm notification in a coroutine and reports success once it is shown, or
 * asks for a retry if it failed.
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
        val result = SettableFuture.create<Result>()
        // The scope is created per call and is not tied to the worker, so stopping the work does
        // not cancel this coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // A missing noteId reaches getNote as -1; any exception from the lookup or the
                // notification is caught below and becomes a retry.
                val note = getNote(params.inputData.getInt("noteId", -1))
                if (active) notifyAlarmSilently(note)
                result.set(Result.success())
            } catch (e: Exception) {
                result.set(Result.retry())
            }
        }
        return result
    }

    private var active = true

    override fun onStopped() {
    }

}
