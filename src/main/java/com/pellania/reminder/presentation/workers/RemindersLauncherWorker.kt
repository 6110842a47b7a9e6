package com.pellania.reminder.presentation.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import usecases.LaunchLostReminders
import usecases.LaunchPendingReminders

/**
 * Runs pending reminders and then lost ones, in that order, inside one coroutine. Success is
 * reported once both have finished, and a failure asks for a retry.
 */
class RemindersLauncherWorker(
    mContext: Context,
    params: WorkerParameters,
    private val launchPendingReminders: LaunchPendingReminders,
    private val launchLostReminders: LaunchLostReminders,
) : ListenableWorker(mContext, params) {

    override fun startWork(): ListenableFuture<Result> {
        val result = SettableFuture.create<Result>()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                launchPendingReminders()
                launchLostReminders()
                result.set(Result.success())
            } catch (e: Exception) {
                result.set(Result.retry())
            }
        }
        return result
    }

    /**
     * Nothing is cancelled here; the launched coroutine keeps running after a stop.
     */
    override fun onStopped() {

    }

}
