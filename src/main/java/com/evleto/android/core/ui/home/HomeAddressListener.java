package com.evleto.android.core.ui.home;

import com.evleto.android.core.model.Address;

/**
 * Listener for home address events
 *
 */
public interface HomeAddressListener {
    /**
     * When an address was picked
     *
     * @param address The address picked
     */
    void onAddressChosen(Address address);

    /**
     * Returns an async check of whether the address can be used.
     */
    bolts.Task<Boolean> checkAddress(Address address);
}
