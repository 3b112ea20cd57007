/*
 * Gives the cache's helper services one serial worker thread and a job counter that lives on the
 * main thread. runJob increments the counter and queues the job. When the job ends, even by
 * throwing, the decrement is posted back to the main thread, and when the counter reaches zero the
 * service leaves the foreground and stops itself. Subclasses call showForeground, then runJob, and
 * report results with broadcast.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the cache's helper services: they run their jobs one at a time on a worker thread,
 * report by local broadcast and stop themselves when no job is left.
 */
abstract class CacheWorkerService extends Service {

    static final String EXTRA = "com.cyritix.coolestnotificationsounds.extra.";

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single thread runs the jobs one after another, in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Jobs queued or running; main thread only. */
    private int jobs;

    /**
     * Runs a job on the worker thread. Called on the main thread.
     */
    final void runJob(final Runnable job) {
        // The count is raised before queueing, so isIdle() already reports busy while the job
        // waits.
        jobs++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    // The decrement is in finally and posted to the main thread. A job that throws
                    // still counts down, and the counter is never changed from the worker. For
                    // example, with two jobs queued the first finish takes the count from 2 to 1
                    // and the service keeps running; only the second, from 1 to 0, stops it.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--jobs == 0) {
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    });
                }
            }
        });
    }

    final boolean isIdle() {
        return jobs == 0;
    }

    /**
     * Goes foreground with a small notification on the cache service's channel, as a service
     * started with startForegroundService must. It is taken down when no job is left.
     */
    final void showForeground() {
        // Every helper uses the same notification id, so two of them running together show a
        // single notification slot.
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .build());
    }

    /**
     * Sends a local broadcast with CATEGORY_DEFAULT. Any thread.
     */
    final void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // These services are started with intents, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown() lets the jobs already queued finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }
}
