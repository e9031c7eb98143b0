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
    final int lifetime;
    final int[] constraints;

    private Job(Builder b) {
        tag = b.tag;
        service = b.service;
        recurring = b.recurring;
        replaceCurrent = b.replaceCurrent;
        trigger = b.trigger;
        lifetime = b.lifetime;
        constraints = b.constraints;
    }


    public static class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private boolean recurring, replaceCurrent;
        private Trigger trigger = Trigger.executionWindow(0, 30);
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private int[] constraints = new int[0];

        public Builder setTag(String tag) { this.tag = tag; return this; }
        public Builder setService(Class<? extends JobService> service) { this.service = service; return this; }
        public Builder setRecurring(boolean recurring) { this.recurring = recurring; return this; }
        public Builder setReplaceCurrent(boolean replaceCurrent) { this.replaceCurrent = replaceCurrent; return this; }
        public Builder setTrigger(Trigger trigger) { this.trigger = trigger; return this; }
        public Builder setLifetime(int lifetime) { this.lifetime = lifetime; return this; }
        public Builder setConstraints(int... constraints) { this.constraints = constraints; return this; }

        public Job build() {
            if (tag == null || service == null) throw new IllegalStateException("a job needs a tag and a service");
            return new Job(this);
        }
    }
}
