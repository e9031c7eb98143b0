/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only the members this app calls.
 * Jobs are handed to Android's own AlarmManager, which starts the job's service in its window.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    static final String EXTRA_RECURRING = "com.firebase.jobdispatcher.recurring";
    /** Scheduled jobs by tag, with their service's class name, so cancel finds their alarms. */
    private static final String JOBS = "com.firebase.jobdispatcher.jobs";

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** A job whose tag is already scheduled is kept unless the new one says replaceCurrent. */
    public int schedule(Job job) {
        SharedPreferences jobs = context.getSharedPreferences(JOBS, Context.MODE_PRIVATE);
        if (jobs.contains(job.tag) && !job.replaceCurrent) return SCHEDULE_RESULT_SUCCESS;
        cancel(job.tag);
        Intent intent = new Intent(context, job.service).setAction(job.tag).putExtra(EXTRA_RECURRING, job.recurring);
        PendingIntent alarm = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long start = SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L;
        long window = (job.trigger.windowEnd - job.trigger.windowStart) * 1000L;
        if (job.recurring) {
            // A recurring job repeats at a fixed interval of windowEnd seconds, at least one
            // second, and only its first run waits windowStart. The library instead places each
            // run inside the window counted from the previous one.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, Math.max(1000L, job.trigger.windowEnd * 1000L), alarm);
        } else {
            alarms.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, window, alarm);
        }
        jobs.edit().putString(job.tag, job.service.getName()).commit();
        return SCHEDULE_RESULT_SUCCESS;
    }

    public int cancel(String tag) {
        SharedPreferences jobs = context.getSharedPreferences(JOBS, Context.MODE_PRIVATE);
        String service = jobs.getString(tag, null);
        if (service != null) {
            Intent intent = new Intent().setComponent(new ComponentName(context, service)).setAction(tag);
            PendingIntent alarm = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (alarm != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
                alarm.cancel();
            }
        }
        forget(context, tag);
        return 0;
    }

    public int cancelAll() {
        for (String tag : context.getSharedPreferences(JOBS, Context.MODE_PRIVATE).getAll().keySet()) {
            cancel(tag);
        }
        return 0;
    }

    static void forget(Context context, String tag) {
        context.getSharedPreferences(JOBS, Context.MODE_PRIVATE).edit().remove(tag).commit();
    }
}
