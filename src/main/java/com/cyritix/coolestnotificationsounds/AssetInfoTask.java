/*
 * Background task that reads tags from a sound packed in the app's assets and hands the outcome to
 * the callback given at construction. Only the first descriptor passed to execute is used. The
 * tags are read by the inherited readTags, and the result is wrapped by the inherited report()
 * into the Runnable that doInBackground returns.
 */
package com.cyritix.coolestnotificationsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a sound in the app's assets; closes the descriptor when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata metadata;
        try {
            // The start offset and length restrict the retriever to this asset's bytes inside the
            // packed file. A RuntimeException from a bad source or unreadable tags leaves metadata
            // null, and that null is still reported to the callback.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            metadata = readTags(retriever);
        } catch (RuntimeException e) {
            metadata = null;
        } finally {
            // The finally block releases the retriever and closes the descriptor whether reading
            // succeeded or threw, so the descriptor opened by the caller is never left open by
            // this task.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
                // The descriptor is no longer used.
            }
        }
        return report(callback, metadata);
    }
}
