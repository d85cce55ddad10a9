package com.evleto.android.core.network;

/**
 * Callback notified when network connectivity changes.
 */
public interface NetworkChangeListener {
    /**
     * Called with no details; the implementer must query the current network state itself.
     */
    void onNetworkConnectivityChange();
}
