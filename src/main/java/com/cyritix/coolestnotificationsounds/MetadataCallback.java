package com.cyritix.coolestnotificationsounds;

/** Receives the tags read by {@link AssetInfoTask} or {@link LocalInfoTask}, on the main thread. */
public interface MetadataCallback {
    /** @param metadata the sound's tags, or null when it has none that can be read */
    void onMetadata(TrackMetadata metadata);
}
