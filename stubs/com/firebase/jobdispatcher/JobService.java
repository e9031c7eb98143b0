/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only the members this app calls.
 * Jobs are handed to Android's own AlarmManager, which starts the job's service in its window.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A Service that runs onStartJob each time its alarm starts it; the intent's action is the tag. */
public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * needsReschedule is ignored and the service just stops. The library reschedules the job when
     * it is true, and it calls onStopJob, which this stub never calls.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (!intent.getBooleanExtra(FirebaseJobDispatcher.EXTRA_RECURRING, false)) {
                FirebaseJobDispatcher.forget(this, intent.getAction());
            }
            onStartJob(new JobParameters());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
