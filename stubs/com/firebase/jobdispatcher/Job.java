/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only the members this app calls.
 * Jobs are handed to Android's own AlarmManager, which starts the job's service in its window.
 */
package com.firebase.jobdispatcher;

public class Job {
    final String tag;
    final Class<? extends JobService> service;
    final boolean recurring, replaceCurrent;
    final Trigger trigger;

    private Job(Builder b) {
        tag = b.tag;
        service = b.service;
        recurring = b.recurring;
        replaceCurrent = b.replaceCurrent;
        trigger = b.trigger;
    }

    public static class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private boolean recurring, replaceCurrent;
        private Trigger trigger = Trigger.executionWindow(0, 30);

        public Builder setTag(String tag) { this.tag = tag; return this; }
        public Builder setService(Class<? extends JobService> service) { this.service = service; return this; }
        public Builder setRecurring(boolean recurring) { this.recurring = recurring; return this; }
        public Builder setReplaceCurrent(boolean replaceCurrent) { this.replaceCurrent = replaceCurrent; return this; }
        public Builder setTrigger(Trigger trigger) { this.trigger = trigger; return this; }
        /** Alarms outlive the app's process anyway; the lifetime is not kept. */
        public Builder setLifetime(int lifetime) { return this; }
        /** The alarms that run a job do not wait for its constraints. */
        public Builder setConstraints(int... constraints) { return this; }

        /**
         * build checks nothing here, while the library's builder throws a ValidationException for
         * an invalid job, such as one missing a tag or service.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
