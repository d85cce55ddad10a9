/*
 * Broadcast receiver that forwards every broadcast it receives to the listener given at
 * construction, without inspecting the intent's action or extras.
 */
package com.evleto.android.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private NetworkChangeListener listener;

    public NetworkChangeReceiver(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onNetworkConnectivityChange();
    }
}
