/*
 * Adds no state or behaviour to Address: each constructor passes its arguments straight to the
 * matching Address constructor.
 */
package com.evleto.android.core.model;

/**
 * The same location as Address under the name this part of the app uses for it.
 */
public class UserAddress extends Address {

    public UserAddress() {
    }

    public UserAddress(Address3 source, LocationType locationType) {
        super(source, locationType);
    }

    public UserAddress(String state, String street, String city, LocationType locationType) {
        super(state, street, city, locationType);
    }

    public UserAddress(double latitude, double longitude, LocationType locationType) {
        super(latitude, longitude, locationType);
    }
}
