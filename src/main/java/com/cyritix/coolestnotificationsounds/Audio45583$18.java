package com.cyritix.coolestnotificationsounds;

import android.widget.Toast;

final class Audio45583$18 implements Runnable {
    final Audio45583 activity;

    Audio45583$18(Audio45583 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
