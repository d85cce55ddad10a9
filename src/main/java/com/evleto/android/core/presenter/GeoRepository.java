/*
 * Declares asynchronous geographic lookups as bolts Tasks: coordinates to a Venue, an Address2 to
 * a LabeledValue, and two Boolean area checks that each take a restaurant id, coordinates and an
 * Address3.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.data.LabeledValue;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.payment.CartListener;

public interface GeoRepository extends CartListener {

    bolts.Task<Venue> lookupAddress(double latitude, double longitude);

    bolts.Task<LabeledValue> fetchStore(Address2 address);

    bolts.Task<Boolean> checkDeliveryArea(final String restaurantId, double latitude, double longitude,
                                    Address3 address);

    bolts.Task<Boolean> checkPickupArea(final String restaurantId, double latitude, double longitude,
                                  Address3 address);
}
