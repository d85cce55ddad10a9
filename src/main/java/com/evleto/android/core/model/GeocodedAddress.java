/*
 * Adds nothing to Address: its four constructors pass their arguments to the matching Address
 * constructors, so its behaviour is that of Address2 and it can stand wherever an Address is
 * expected.
 */
package com.evleto.android.core.model;

/**
 * The same location as Address under the name this part of the app uses for it.
 */
public class GeocodedAddress extends Address {

    public GeocodedAddress() {
    }

    public GeocodedAddress(Address3 source, LocationType locationType) {
        super(source, locationType);
    }

    public GeocodedAddress(String state, String street, String city, LocationType locationType) {
        super(state, street, city, locationType);
    }

    public GeocodedAddress(double latitude, double longitude, LocationType locationType) {
        super(latitude, longitude, locationType);
    }
}
