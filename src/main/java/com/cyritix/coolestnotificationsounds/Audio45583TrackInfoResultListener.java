/*
 * Carries the outcome of a remote track info lookup back to an Audio45583 activity, for the item
 * captured at construction. A result goes to showTrackInfo, and some errors set lastFailedUrl.
 */
package com.cyritix.coolestnotificationsounds;

final class Audio45583TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    final Audio45583 activity;
    final AudioItem item;

    Audio45583TrackInfoResultListener(Audio45583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        // Null metadata is passed on as it is.
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the stream's URL. Other codes leave lastFailedUrl unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastFailedUrl = this.item.url;
        }
    }
}
