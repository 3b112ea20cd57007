/*
 * Turns the result of a metadata lookup for one item into the track info dialog of an Audio45580
 * activity. Dialog 3 is removed, the shared track info fields are rebuilt from the item and the
 * metadata, the view is refreshed and dialog 2 is shown.
 */
package com.cyritix.coolestnotificationsounds;

final class Audio45580TrackInfoMetadataCallback implements MetadataCallback {
	/**
	 * The ids 2 and 3 are repeated in the other track info classes and must stay equal across
	 * them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_IN_PROGRESS_DIALOG = 3;

	/**
	 * Both references are fixed at construction, so the callback always reports to the activity
	 * and item it was made for, even if the activity has since turned to another item.
	 */
	private final Audio45580 activity;
	private final AudioItem item;

	Audio45580TrackInfoMetadataCallback(Audio45580 audio45580, AudioItem audioItem) {
		activity = audio45580;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
	    // Closes the progress dialog first, then refills the dialog fields from scratch.
	    activity.removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
	    activity.resetTrackInfo();
	    activity.trackInfoTitle = item.title;
	    // Null metadata leaves artist, album and year empty rather than keeping values from an
	    // earlier track.
	    if (metadata != null) {
		activity.trackInfoArtist = metadata.artist;
		activity.trackInfoAlbum = metadata.album;
		activity.trackInfoYear = metadata.year;
	    } else {
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.updateTrackInfoView();
	    activity.showingTrackInfo = true;
	    activity.prepareTrackInfoDialog();
	    activity.showDialog(TRACK_INFO_DIALOG);
	}
}
