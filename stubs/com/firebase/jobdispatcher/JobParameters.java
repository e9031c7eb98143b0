/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only the members this app calls.
 * Jobs are handed to Android's own AlarmManager, which starts the job's service in its window.
 */
package com.firebase.jobdispatcher;

/**
 * This class carries no tag or extras, unlike the library's JobParameters, which exposes getTag
 * and getExtras.
 */
public class JobParameters {
}
