/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only the members this app calls.
 * Jobs are handed to Android's own AlarmManager, which starts the job's service in its window.
 */
package com.firebase.jobdispatcher;

/** Constraints are kept on the job; the alarms that run it do not wait for them. */
public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;
    public static final int DEVICE_IDLE = 8;
}
