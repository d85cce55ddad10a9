/*
 * Holds a hotel's data, set through setters, and gives orders their destination. getLocation picks
 * the first listed location, and getAddress wraps that location's Address3 in a new Address tagged
 * USER_ADDRESS. The hotel name doubles as the address notes.
 */
package com.evleto.android.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A hotel whose guests order to their room: its locations, currency and time zone, and the diner
 * the scanned code belongs to.
 */
public class ItemCatalog implements Serializable {

    private String id;
    private String name;
    private String dinerId;
    private Currency currency;
    private TimeZone timeZone;
    /**
     * Never null: the list starts empty, and setLocations replaces null with a new empty list.
     */
    private List<Location2> locations = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDinerId(String dinerId) {
        this.dinerId = dinerId;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setLocations(List<Location2> locations) {
        // The given list is kept rather than copied, so later changes made through the caller's
        // reference show here.
        this.locations = locations != null ? locations : new ArrayList<Location2>();
    }

    /**
     * The notes every address of the hotel carries: the hotel's name, so the courier knows where
     * the room is.
     */
    public String getNotes() {
        return name;
    }

    /**
     * The location orders go to: the first one the hotel lists, or null.
     */
    public Location2 getLocation() {
        return locations.isEmpty() ? null : locations.get(0);
    }

    /**
     * The address of that location, or null.
     */
    public Address getAddress() {
        Location2 location = getLocation();
        // A location without an address also gives null, so callers check a single value for both
        // cases.
        if (location == null || location.getAddress() == null) {
            return null;
        }
        return new Address(location.getAddress(), Address2.LocationType.USER_ADDRESS);
    }
}
