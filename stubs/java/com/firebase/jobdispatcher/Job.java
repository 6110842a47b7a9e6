// Stand-in for Firebase JobDispatcher's Job and Job.Builder (not served here). Jobs are one-shot
// alarms (see GooglePlayDriver) that always replace the tag's last one: recurrence, lifetime across
// reboots, retries and extras (the app reads none) are not modelled.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
    private final String service;
    private final String tag;
    private final JobTrigger.ExecutionWindowTrigger trigger;

    Job(String service, String tag, JobTrigger.ExecutionWindowTrigger trigger) {
        this.service = service;
        this.tag = tag;
        this.trigger = trigger;
    }

    @Override
    public String getTag() {
        return tag;
    }

    String getService() {
        return service;
    }

    JobTrigger.ExecutionWindowTrigger getTrigger() {
        return trigger;
    }

    public static final class Builder {
        private String service;
        private String tag;
        private JobTrigger.ExecutionWindowTrigger trigger;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(JobTrigger.ExecutionWindowTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return this;
        }

        /**
         * No validation here; the library's build checks the job and throws when it is invalid,
         * for example without a service or tag.
         */
        public Job build() {
            return new Job(service, tag, trigger);
        }
    }
}
