/*
 * Lets a subclass do a slow lookup in doInBackground and return its result already bound into a
 * Runnable, which onPostExecute runs on the main thread. The static helpers read the tags, build
 * that Runnable and release the retriever.
 */
package com.cyritix.coolestnotificationsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. The background part returns the report to its listener, which
 * runs on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Runnable> {
    @Override
    protected void onPostExecute(Runnable report) {
        report.run();
    }

    /** Reads artist, album and year from the retriever's data source. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source set; a tag the file lacks comes back as
        // null.
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    /** The report that hands the tags read, or null when they could not be read, to the callback. */
    static Runnable report(final MetadataCallback callback, final TrackMetadata metadata) {
        // The callback and metadata are captured here, on the worker thread, and used only when
        // the main thread runs the Runnable.
        return new Runnable() {
            @Override
            public void run() {
                callback.onMetadata(metadata);
            }
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException; swallowing it lets callers release without
            // a try of their own.
            retriever.release();
        } catch (IOException ignored) {
            // Nothing is left to free.
        }
    }
}
