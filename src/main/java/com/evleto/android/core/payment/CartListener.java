/*
 * Listener hooks called around a cart pass and around each item in it, identified by a
 * ModuleMarker.
 */
package com.evleto.android.core.payment;

import com.evleto.android.core.presenter.ModuleMarker;

public interface CartListener {

    public void onStart();
    public void onItemStart(ModuleMarker order);
    public void onItemStop(ModuleMarker order);
    public void onStop();

}
