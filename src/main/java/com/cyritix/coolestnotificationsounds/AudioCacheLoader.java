/*
 * Runs one load per start command. The file read and the JSON parse happen inside runJob, and the
 * outcome goes out as a broadcast whose action is BROADCAST followed by the outcome name. A
 * receiver matches the reply to its request by the extras echoed back.
 */
package com.cyritix.coolestnotificationsounds;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's files folder and registers the map with
 * {@link AudioCacheService#putCache(String, AudioCacheMap)} before it broadcasts LOADED; else
 * FILE_NOT_FOUND or ERROR. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorkerService {

    private static final String BROADCAST = "com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String name = intent.getStringExtra(EXTRA + "FILENAME");
        // MERGE_AND_DELETE is not acted on here; it is only echoed back, and it is false when the
        // extra is absent.
        final boolean merge = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        runJob(new Runnable() {
            @Override
            public void run() {
                File file = getFileStreamPath(name);
                // A missing file gets its own FILE_NOT_FOUND reply rather than the IOException
                // that AudioCacheMap.read would end in, so receivers can tell the two cases apart.
                if (!file.exists()) {
                    broadcast(result("FILE_NOT_FOUND", name, merge));
                    return;
                }
                try {
                    final AudioCacheMap map = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
                    // Registered on the main thread, where the cache service reads the registry.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AudioCacheService.putCache(name, map);
                            broadcast(result("LOADED", name, merge));
                        }
                    });
                } catch (IOException | JSONException e) {
                    broadcast(result("ERROR", name, merge));
                }
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * The extras use the same EXTRA prefix and names as the request, so for example a LOADED reply
     * carries the requested file name under EXTRA + "FILENAME".
     */
    private static Intent result(String what, String name, boolean merge) {
        return new Intent(BROADCAST + what)
                .putExtra(EXTRA + "FILENAME", name)
                .putExtra(EXTRA + "MERGE_AND_DELETE", merge);
    }
}
