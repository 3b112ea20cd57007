/*
 * Marks one cache entry as downloaded and saves the index. The job runs on the worker thread. It
 * picks the map AudioCacheService has registered under AUDIO_CACHE_FILENAME, or else the file's
 * saved contents, or else a new empty map. It sets both the downloaded flag and the DOWNLOADED
 * state for KEY, writes the whole map back to that file, and broadcasts the outcome.
 */
package com.cyritix.coolestnotificationsounds;

import android.content.Intent;
import android.os.Parcelable;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, at PATH) as DOWNLOADED in the cache index file
 * AUDIO_CACHE_FILENAME, which is not the cache service's current one, and saves that file. Its
 * one action is SET_DOWNLOADED; started with startForegroundService. Broadcasts SAVED (echoing
 * AUTOPLAY and AUTOPLAY_INTENT) or ERROR, with KEY and PATH.
 */
public class AudioCacheUpdater extends CacheWorkerService {

    private static final String BROADCAST = "com.cyritix.coolestnotificationsounds.AudioCacheUpdater.broadcast.";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This must run promptly because the service is started with startForegroundService.
        showForeground();
        runJob(new Runnable() {
            @Override
            public void run() {
                String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra(EXTRA + "KEY");
                // The reply starts as ERROR, so any read or write exception falls through to an
                // ERROR broadcast. It is replaced only after the write succeeds.
                Intent result = new Intent(BROADCAST + "ERROR");
                try {
                    // The registered map if the file is in use, else the file's contents.
                    File file = getFileStreamPath(name);
                    AudioCacheMap map = AudioCacheService.getCache(name);
                    if (map == null) {
                        // A missing file is not an error: the entry goes into a fresh map sized by
                        // the cache service's default size, and that map creates the file when it
                        // is written.
                        map = file.exists()
                                ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                                : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // The flag and the state are separate fields, and both must say downloaded for
                    // readers that check either one.
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // This writes even when the map came from the registry, so the file on disk
                    // matches the in-memory map.
                    map.write(file);
                    Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                    // AUTOPLAY and AUTOPLAY_INTENT are passed through unchanged, so the receiver
                    // of SAVED can start playback the way the original request asked.
                    result = new Intent(BROADCAST + "SAVED")
                            .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                } catch (IOException | JSONException e) {
                    // Reported as ERROR.
                }
                // KEY and PATH go onto whichever reply was built, SAVED or ERROR.
                broadcast(result.putExtra(EXTRA + "KEY", key)
                        .putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH")));
            }
        });
        return START_NOT_STICKY;
    }
}
