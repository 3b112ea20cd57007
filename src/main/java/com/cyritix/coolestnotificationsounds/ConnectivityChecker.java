/*
 * Reports network state without a caller-supplied Context. It takes the process's current
 * Application and asks its ConnectivityManager for the active network. Every step that finds
 * nothing yields false rather than an exception.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context: the process's application is used.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    private static NetworkInfo getActiveNetwork() {
        // With no application in the process there is nothing to ask, so no network is reported.
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return true when a network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * @return true when the connected network is Wi-Fi.
     */
    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetwork();
        // The network must be both connected and of type TYPE_WIFI.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
