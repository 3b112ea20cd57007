/*
 * Connects a remote stream lookup for a single item to its Audio45577. A result is passed on
 * together with the item it belongs to, and two failure codes are recorded against the item's URL.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * Result listener for the remote track-info lookup of item; successful results go to
 * Audio45577.showTrackInfo.
 */
final class Audio45577TrackInfoResultListener
implements RemoteTrackInfoTask.ResultListener {
    final Audio45577 activity;
    final AudioItem item;

    Audio45577TrackInfoResultListener(Audio45577 audio45577, AudioItem audioItem) {
        this.activity = audio45577;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // The item travels with the metadata so the activity can combine the two. The metadata is
        // forwarded as it arrives, null included.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String response, int resultCode) {
        // Only result codes -3 and -1 keep the stream's URL in lastFailedUrl, so it is not looked up
        // again; other errors are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastFailedUrl = this.item.url;
        }
    }
}
