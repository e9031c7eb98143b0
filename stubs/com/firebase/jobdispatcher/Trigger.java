/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only the members this app calls.
 * Jobs are handed to Android's own AlarmManager, which starts the job's service in its window.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart, windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** A window in seconds from now (for a recurring job, from each run). */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        // There is no range check here; the library throws IllegalArgumentException for a negative
        // start or an end before the start.
        return new Trigger(windowStart, windowEnd);
    }
}
