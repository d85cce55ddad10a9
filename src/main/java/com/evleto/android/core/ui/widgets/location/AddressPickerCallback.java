/*
 * Callbacks an address form makes to its host picker: submitting a typed or autocompleted address,
 * locating the device, and the useCurrentLocation and scanAddress requests.
 */
package com.evleto.android.core.ui.widgets.location;

import com.evleto.android.core.model.Address;

import bolts.Task;

/**
 * What an address entry form asks of the picker that hosts it.
 */
public interface AddressPickerCallback {

    void submitAddress(String city, String address, String streetNo, boolean fromAutocomplete);

    /**
     * Locates the device; the task gives the address found there.
     */
    Task<Address> observeLocation();

    void useCurrentLocation();

    void scanAddress();
}
