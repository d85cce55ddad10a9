/*
 * Checks connectivity through the active network info of the platform ConnectivityManager, and
 * isOnline is the same check under a second name. Both need a Context to reach the system service
 * and keep no state.
 */
package com.evleto.android.connectivity.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device currently has a usable network connection.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected or connecting; false without a network or a
     * ConnectivityManager.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Connecting counts as connected, so a network that is still being set up returns true.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }
}
