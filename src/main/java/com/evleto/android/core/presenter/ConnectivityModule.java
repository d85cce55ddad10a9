/*
 * Tracks whether the device has network connectivity and notifies module listeners only when that
 * state flips between connected and disconnected. The state is sampled once when the object is
 * built. onStart registers a connectivity broadcast receiver, with this module as its
 * NetworkChangeListener, and then re-checks at once. onNetworkConnectivityChange compares a fresh
 * reading with the stored flag. onStop unregisters the receiver, so it expects a prior onStart.
 */
package com.evleto.android.core.presenter;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evleto.android.connectivity.utils.NetworkUtils;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.network.NetworkChangeListener;
import com.evleto.android.core.network.NetworkChangeReceiver;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.l.b.dispatch.NetworkConnectivityListener;
import com.evleto.android.core.utils.CoreUtils;

/**
 * Acts as a repository for device connectivity states.
 */
public class ConnectivityModule
        extends AbstractSignalSource
        implements NetworkChangeListener, ConnectivityModuleContract {

    private final static String TAG = "z";

    /**
     * Non-null only between onStart and onStop; onStop unregisters this exact instance and then
     * clears it.
     */
    private BroadcastReceiver connectivityReceiver;

    // Connectivity state at creation time.
    private boolean connected = NetworkUtils.isConnected(
            CoreManager.getInstance().getApplication().getApplicationContext());

    public ConnectivityModule(CheckoutScreen host) {
        super(host);
    }

    @Override
    public void onStart() {
        CoreUtils.logDebug(TAG, "Starting ...");

        connectivityReceiver = new NetworkChangeReceiver(this);
        // Registered on the application context rather than an activity, so it keeps receiving
        // until onStop unregisters it.
        CoreManager.getInstance().getApplication().getApplicationContext().registerReceiver(
                connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Re-checks at once so a change between construction and onStart is reported; without it
        // listeners would hold a stale state until the next broadcast.
        onNetworkConnectivityChange();
    }

    @Override
    public void onStop() {
        CoreUtils.logDebug(TAG, "Stopping ...");
        CoreManager.getInstance().getApplication().getApplicationContext()
                .unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
    }

    @Override
    public void onNetworkConnectivityChange() {
        boolean isConnected = NetworkUtils.isConnected(
                CoreManager.getInstance().getApplication().getApplicationContext());

        CoreUtils.logDebug(TAG,
                "onNetworkConnectivityChange: current: " + connected + "; new: " + isConnected);

        // Repeated broadcasts with an unchanged state are dropped. Example: stored false and now
        // true, so connected becomes true and listeners are notified once with true.
        if (isConnected != connected) {
            CoreUtils.logDebug(TAG,
                    "onNetworkConnectivityChange: state changed => notifying module listeners");
            connected = isConnected;
            notifyListeners(isConnected);
        } else {
            CoreUtils.logDebug(TAG, "onNetworkConnectivityChange: state NOT changed: " + connected);
        }
    }

    @Override
    protected void deliver(ModuleMarker listener, Object value) {
        // Only NetworkConnectivityListener instances receive the value, which must be a Boolean;
        // other ModuleMarker listeners are skipped without error.
        if (listener instanceof NetworkConnectivityListener) {
            ((NetworkConnectivityListener) listener).onNetworkConnectivityChange((Boolean) value);
        }
    }
}
