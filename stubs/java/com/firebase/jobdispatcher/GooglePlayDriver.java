// Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served here). Instead of Play
// services it uses the platform's AlarmManager: at the start of the job's execution window an
// alarm starts the job's JobService with the job's tag. One PendingIntent per tag, so a new job
// replaces that tag's alarm.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    int schedule(Job job) {
        Intent intent = new Intent(ACTION_EXECUTE).setClassName(context, job.getService());
        intent.putExtra(EXTRA_TAG, job.getTag());
        PendingIntent operation = PendingIntent.getService(context, job.getTag().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + job.getTrigger().getWindowStart() * 1000L, operation);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
