/*
 * Declares a callback that receives the one address a user picked.
 */
package com.evleto.android.core.ui.widgets.address;

import com.evleto.android.core.model.Address3;

public interface AddressChosenListener {
    void onAddressChosen(Address3 address);
}
