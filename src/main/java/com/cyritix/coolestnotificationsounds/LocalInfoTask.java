/*
 * Reads a local sound file's tags on a worker thread with MediaMetadataRetriever. It hands the
 * result, or null on any failure, to the callback through the Runnable that doInBackground
 * returns.
 */
package com.cyritix.coolestnotificationsounds;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a sound file given by its path. */
public class LocalInfoTask extends TrackInfoTask<String> {
    private final MetadataCallback callback;

    public LocalInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata metadata;
        try {
            // Only paths[0] is read. A bad path makes setDataSource throw a RuntimeException,
            // which turns into null metadata.
            retriever.setDataSource(paths[0]);
            metadata = readTags(retriever);
        } catch (RuntimeException e) {
            metadata = null;
        } finally {
            // The retriever is released in every case, including when reading fails.
            release(retriever);
        }
        return report(callback, metadata);
    }
}
