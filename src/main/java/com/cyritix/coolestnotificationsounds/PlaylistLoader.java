/*
 * Answers questions about items in an audio cache, each found by a string key: whether it exists
 * and is downloaded, and where its file is. Listeners hear of each state change.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * Read access to the audio cache, keyed by a sound's URI.
 */
public interface PlaylistLoader {

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    /**
     * @return the local path of the item's cached file.
     */
    String getPath(String key);

    /**
     * @return the name of the item's cached file.
     */
    String getFileName(String key);

    /**
     * Told of every change of an item's state.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
