/*
 * Connects a RemoteTrackInfoTask to an Audio45580 activity and holds the item the lookup was
 * started for, so that the reply can be matched to that item.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * Routes remote track info results back to the given activity and item. Errors with other codes
 * are dropped without any effect.
 */
final class Audio45580TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	private final Audio45580 activity;
	private final AudioItem item;

	Audio45580TrackInfoResultListener(Audio45580 audio45580, AudioItem audioItem) {
		activity = audio45580;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
	    // The item captured at construction is passed back, not one read from the activity, so a
	    // late result still names its own item.
	    activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String response, int code) {
	    // Only error codes -3 and -1 keep the stream's URL, which is not looked up again
	    if (code == -3 || code == -1) {
	        activity.lastFailedUrl = item.url;
	    }
	}
}
