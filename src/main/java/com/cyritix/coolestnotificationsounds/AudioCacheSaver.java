/*
 * Saves one cache index to disk on request. The service reads the FILENAME extra on the main
 * thread. On the single worker thread it looks up the map that AudioCacheService has registered
 * under that name and writes it to the file of the same name in the app's files folder. It then
 * sends exactly one local broadcast with the outcome, and the base class stops the service once no
 * queued job is left.
 */
package com.cyritix.coolestnotificationsounds;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCache(String)}) to that
 * cache index file in the app's files folder. Started with startForegroundService. Broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheWorkerService {

    private static final String BROADCAST = "com.cyritix.coolestnotificationsounds.AudioCacheSaver.broadcast.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This comes before any other work because a service started with startForegroundService
        // has to enter the foreground promptly.
        showForeground();
        final String name = intent.getStringExtra(EXTRA + "FILENAME");
        runJob(new Runnable() {
            @Override
            public void run() {
                // This is null when no map is registered under that name, so the write is skipped
                // and result stays ERROR.
                AudioCacheMap map = AudioCacheService.getCache(name);
                String result = "ERROR";
                if (map != null) {
                    try {
                        map.write(getFileStreamPath(name));
                        result = "SAVED";
                    } catch (IOException | JSONException e) {
                        // Reported as ERROR.
                    }
                }
                // This is sent on both paths, so a listener always gets one reply for the FILENAME
                // it asked about.
                broadcast(new Intent(BROADCAST + result).putExtra(EXTRA + "FILENAME", name));
            }
        });
        // After the process dies the service is not restarted, so an interrupted save is not
        // retried.
        return START_NOT_STICKY;
    }
}
