/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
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
        // Shown after dialog 3 is removed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
