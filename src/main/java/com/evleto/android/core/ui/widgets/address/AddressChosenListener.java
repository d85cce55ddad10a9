package com.evleto.android.core.ui.widgets.address;

import com.evleto.android.core.model.Address;

/**
 * Receives the address the user finally picked.
 */
public interface AddressChosenListener {
    void onAddressChosen(Address address);
}
