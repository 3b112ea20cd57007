/*
 * Runnable that ends a failed track-info lookup for its Audio45577. Because it is a Runnable, the
 * caller can post it to a handler, and the removal of dialog 3 and the toast then run on that
 * handler's thread.
 */
package com.cyritix.coolestnotificationsounds;

import android.widget.Toast;

final class Audio45577TrackInfoUnavailableToast
implements Runnable {
    final Audio45577 activity;

    Audio45577TrackInfoUnavailableToast(Audio45577 audio45577) {
        this.activity = audio45577;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
