/*
 * Adds no fields or behaviour to Address2; each constructor passes its arguments straight to the
 * matching Address2 constructor, and GeoAddress and GeocodedAddress build on it in turn.
 */
package com.evleto.android.core.model;

/**
 * The same location as Address2 under the name this part of the app uses for it.
 */
public class Address extends Address2 {

    public Address() {
    }

    public Address(Address3 source, LocationType locationType) {
        super(source, locationType);
    }

    public Address(String state, String street, String city, LocationType locationType) {
        super(state, street, city, locationType);
    }

    public Address(double latitude, double longitude, LocationType locationType) {
        super(latitude, longitude, locationType);
    }
}
