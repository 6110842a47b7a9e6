/*
 * Runs a WorkManager job that starts the TomorrowEventsMsg use case in a coroutine on
 * Dispatchers.Default and returns a success future that is already complete, without waiting for
 * that coroutine.
 */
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
import usecases.TomorrowEventsMsg

class TomorrowEventsWorker(
    private val mContext: Context,
    params: WorkerParameters,
    private val getTomorrowEventsMsg: TomorrowEventsMsg,
) :
    ListenableWorker(mContext, params) {

    override fun startWork(): ListenableFuture<Result> {
        CoroutineScope(Dispatchers.Default).launch {
            getTomorrowEventsMsg()
        }
        // Success is reported immediately, so WorkManager never sees a failure from
        // getTomorrowEventsMsg and never retries it; the coroutine may still be running when the
        // work is marked done.
        return Futures.immediateFuture(Result.success())
    }

    override fun onStopped() {
    }

}
