// Stand-in for Firebase JobDispatcher's JobService (not served here): a platform Service that the
// alarm armed by GooglePlayDriver starts; it hands the job's tag and extras to onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            Bundle extras = intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
            Job job = new Job(getClass().getName(), intent.getStringExtra(GooglePlayDriver.EXTRA_TAG),
                    extras, null, false);
            // false: no work is left running, so the service may stop.
            if (!onStartJob(job)) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
