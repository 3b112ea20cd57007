package com.cyritix.coolestnotificationsounds;

import android.widget.Toast;

final class Audio45577$18
implements Runnable {
    final Audio45577 this$0;

    Audio45577$18(Audio45577 audio45577) {
        this.this$0 = audio45577;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
