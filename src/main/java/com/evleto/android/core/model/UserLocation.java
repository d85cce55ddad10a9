/*
 * Adds no state or behaviour to Address: each constructor hands its arguments unchanged to the
 * matching Address constructor.
 */
package com.evleto.android.core.model;

/**
 * The same location as Address under the name this part of the app uses for it.
 */
public class UserLocation extends Address {

    public UserLocation() {
    }

    public UserLocation(Address3 source, LocationType locationType) {
        super(source, locationType);
    }

    public UserLocation(String state, String street, String city, LocationType locationType) {
        super(state, street, city, locationType);
    }

    public UserLocation(double latitude, double longitude, LocationType locationType) {
        super(latitude, longitude, locationType);
    }
}
