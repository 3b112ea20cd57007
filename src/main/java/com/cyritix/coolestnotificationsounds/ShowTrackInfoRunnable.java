/*
 * Shows the track info dialog for one AudioItem: it closes the in-progress dialog, resets the
 * activity's track info, fills in the item's title and description, blanks the other fields,
 * refreshes the view and opens the dialog.
 */
package com.cyritix.coolestnotificationsounds;

final class ShowTrackInfoRunnable implements Runnable {
	/**
	 * These dialog ids must match the ones the activity uses when it creates its dialogs.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_IN_PROGRESS_DIALOG = 3;

	private final Audio45580 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio45580 audio45580, AudioItem audioItem) {
		activity = audio45580;
		item = audioItem;
	}

	@Override
	public final void run() {
	    activity.removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
	    activity.resetTrackInfo();
	    activity.prepareTrackInfoDialog();
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.updateTrackInfoView();
	    activity.showingTrackInfo = true;
	    activity.showDialog(TRACK_INFO_DIALOG);
	}
}
