/*
 * Answers connectivity checks by passing the Android Context given at construction to
 * NetworkUtils.isConnected; an instance can be set on RequestManager as its connection checker.
 */
package com.evleto.android.connectivity.request;

import android.content.Context;

import com.evleto.android.connectivity.ConnectivityChecker;
import com.evleto.android.connectivity.utils.NetworkUtils;

public class NetworkChecker implements ConnectivityChecker {

    private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isOnline() {
        return NetworkUtils.isConnected(context);
    }
}
