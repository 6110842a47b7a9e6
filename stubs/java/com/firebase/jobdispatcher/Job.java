// Stand-in for Firebase JobDispatcher's Job and Job.Builder (not served here). Jobs are one-shot
// alarms (see GooglePlayDriver): recurrence, lifetime across reboots and retries are not modelled.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
    private final String service;
    private final String tag;
    private final Bundle extras;
    private final JobTrigger.ExecutionWindowTrigger trigger;
    private final boolean replaceCurrent;

    Job(String service, String tag, Bundle extras, JobTrigger.ExecutionWindowTrigger trigger,
            boolean replaceCurrent) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
        this.trigger = trigger;
        this.replaceCurrent = replaceCurrent;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    String getService() {
        return service;
    }

    JobTrigger.ExecutionWindowTrigger getTrigger() {
        return trigger;
    }

    boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public static final class Builder {
        private String service;
        private String tag;
        private Bundle extras;
        private JobTrigger.ExecutionWindowTrigger trigger;
        private boolean replaceCurrent;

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
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            return new Job(service, tag, extras, trigger, replaceCurrent);
        }
    }
}
