// Stand-in for Firebase JobDispatcher's JobService (not served here): a platform Service that the
// alarm armed by GooglePlayDriver starts; it hands the job's tag to onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            Job job = new Job(getClass().getName(), intent.getStringExtra(GooglePlayDriver.EXTRA_TAG), null);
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
