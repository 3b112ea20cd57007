/*
 * Always reports STREAM as the player type, whatever the context.
 */
package com.cyritix.coolestnotificationsounds;

import android.content.Context;

/**
 * The user's playback preferences. This app offers no choice: remote sounds are streamed.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
