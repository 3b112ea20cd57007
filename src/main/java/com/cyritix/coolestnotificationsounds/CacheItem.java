/*
 * Records one sound's cache entry: the downloaded flag, file name, state, progress percent and
 * temporary download path. The string fields start as empty strings, not null.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * What the audio cache keeps about one sound, keyed in {@link AudioCacheMap} by the sound's URI.
 */
public class CacheItem {

    /**
     * Cache and playback state of an item. Sent in broadcasts as {@code name()}.
     */
    public enum CacheState {
        /**
         * Download states and playback states share this one enum.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    /** True once the file is in the cache folder. */
    public boolean downloaded;

    /** Name of the cached file inside the cache folder. */
    public String fileName = "";

    public CacheState state = CacheState.NONE;

    /** Progress in percent. */
    public int progress;

    /** Path the download is written to before it is moved to its final path. */
    public String tempPath = "";

    /**
     * @return a new item that is not downloaded, has no file name and state NONE.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so callers can change the fields without affecting other
        // entries.
        return new CacheItem();
    }
}
