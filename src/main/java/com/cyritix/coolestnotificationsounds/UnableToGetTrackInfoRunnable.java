/*
 * Closes the activity's track info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.cyritix.coolestnotificationsounds;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	/**
	 * Must match the activity's id for the progress dialog.
	 */
	private static final int TRACK_INFO_IN_PROGRESS_DIALOG = 3;

	private final Audio45580 activity;

	UnableToGetTrackInfoRunnable(Audio45580 audio45580) {
		activity = audio45580;
	}

	@Override
	public final void run() {
	    activity.removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
