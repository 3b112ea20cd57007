package com.cyritix.coolestnotificationsounds;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it records nothing.
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    public static void trackEvent(String category, String action, String label) {
    }
}
