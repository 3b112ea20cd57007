package com.cyritix.coolestnotificationsounds;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable
{
    final Audio45578 owner;

    TrackInfoUnavailableToast(Audio45578 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Shown after dialog 3 is removed; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
