/*
 * Tells the user that track info could not be got, using the Audio45583 activity as the toast's
 * Context.
 */
package com.cyritix.coolestnotificationsounds;

import android.widget.Toast;

final class Audio45583TrackInfoUnavailableToast implements Runnable {
    final Audio45583 activity;

    Audio45583TrackInfoUnavailableToast(Audio45583 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
