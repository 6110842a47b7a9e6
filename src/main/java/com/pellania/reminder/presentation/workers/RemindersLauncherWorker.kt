package com.pellania.reminder.presentation.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import usecases.LaunchLostReminders
import usecases.LaunchPendingReminders

/**
 * Runs pending reminders and then lost ones, in that order, inside one coroutine. Success is
 * reported before either finishes, so a failure is never retried.
 */
class RemindersLauncherWorker(
    mContext: Context,
    params: WorkerParameters,
    private val launchPendingReminders: LaunchPendingReminders,
    private val launchLostReminders: LaunchLostReminders,
) : ListenableWorker(mContext, params) {

    override fun startWork(): ListenableFuture<Result> {
        CoroutineScope(Dispatchers.Default).launch {
            launchPendingReminders()
            launchLostReminders()
        }
        return Futures.immediateFuture(Result.success())
    }

    /**
     * Nothing is cancelled here; the launched coroutine keeps running after a stop.
     */
    override fun onStopped() {

    }

}
