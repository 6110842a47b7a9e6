// Stand-in for Firebase JobDispatcher's JobTrigger (not served here): when a job may run.
package com.firebase.jobdispatcher;

public class JobTrigger {
    JobTrigger() {
    }

    /** A window in seconds from when the job is scheduled; the stand-in runs the job at its start. */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;

        ExecutionWindowTrigger(int windowStart) {
            this.windowStart = windowStart;
        }

        public int getWindowStart() {
            return windowStart;
        }
    }
}
