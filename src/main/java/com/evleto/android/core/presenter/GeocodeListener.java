/*
 * Reports a lookup's outcome: a resolved Address3, or that none was found.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.model.Address3;

public interface GeocodeListener {

    void onAddressResolved(Address3 address);

    void onAddressUnavailable();

}
