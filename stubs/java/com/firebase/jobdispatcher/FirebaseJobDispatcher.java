// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (firebase-jobdispatcher 0.8.5, not
// served here): builds jobs and hands them to the driver, which arms a platform alarm.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
