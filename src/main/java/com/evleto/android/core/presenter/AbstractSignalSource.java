/*
 * Base class for presenter-side sources that keeps the CheckoutScreen host given at construction,
 * opens an AppStateStorage over the shared cache database, and holds ModuleMarker listeners.
 * CartListener's onItemStart and onItemStop add and remove those listeners, and notifyListeners
 * passes each one, in registration order, to deliver, whose default body does nothing.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.payment.CartListener;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.AppStateStorage;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSignalSource implements CartListener {

    protected AppStateStorage apiClient;
    private List<ModuleMarker> listeners = new ArrayList<>();
    private CheckoutScreen host;

    public AbstractSignalSource(CheckoutScreen ctx) {
        this.host = ctx;
        apiClient = new AppStateStorage(ApplicationStorage.getInstance().getCacheDb());
    }

    protected CheckoutScreen getHost() {
        return host;
    }

    @Override
    public void onItemStart(ModuleMarker listener) {
        // A null listener is ignored, but adding the same listener twice stores it twice, so it is
        // delivered to twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void onItemStop(ModuleMarker listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    protected void deliver(ModuleMarker listener, Object payload) {

    }

    protected final void notifyListeners(Object payload) {
        for (ModuleMarker listener : listeners) {
            deliver(listener, payload);
        }
    }
}
