/*
 * Adds nothing to Address: each constructor hands its arguments to the matching Address
 * constructor, so it behaves exactly like Address2 and fits wherever an Address is expected.
 */
package com.evleto.android.core.model;

/**
 * The same location as Address under the name this part of the app uses for it.
 */
public class GeoAddress extends Address {

    public GeoAddress() {
    }

    public GeoAddress(Address3 source, LocationType locationType) {
        super(source, locationType);
    }

    public GeoAddress(String state, String street, String city, LocationType locationType) {
        super(state, street, city, locationType);
    }

    public GeoAddress(double latitude, double longitude, LocationType locationType) {
        super(latitude, longitude, locationType);
    }
}
