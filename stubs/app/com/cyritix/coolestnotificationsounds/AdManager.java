package com.cyritix.coolestnotificationsounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it lays no ad into the screen's ad
 * layout and keeps nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
