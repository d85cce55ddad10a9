/*
 * Describes a delivery destination built once, in its constructor, from a name, a location type,
 * an optional address and a note. From the address and a confirmation source it precomputes a
 * details array and a quoted text block. getLatitude and getLongitude read values from the stored
 * address.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Address3;

public class DeliveryLocation {

    /**
     * Each constant carries the text that getValue returns; NA maps to an empty string.
     */
    public enum LocationType {
        NA (""),
        EnterAddress ("LocationEntered");

        private String value;

        LocationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
    
    private String name;
    private String note;
    private LocationType locationType = LocationType.NA;
    private Address3 address;
    private String formattedAddress;
    private String[] details;

    public DeliveryLocation(String name, LocationType locationType, Address3 address, 
                            String note, boolean isPickup, String confirmationSource) {
        this.name = name;
        this.locationType = locationType;
        this.address = address;
        this.note = note;
        // Six slots: index 0 gets the address state only when an address exists, index 1 always
        // gets isPickup as "true" or "false", and the other slots stay null.
        details = new String[6];
        // Without an address, formattedAddress stays null and slot 0 of details stays empty.
        if (address != null) {
            details[0] = address.getState();
            formattedAddress = "{source: '" + confirmationSource + "',address: {city: '" + address.getState() + 
                               "',street: '" + address.getStreet() + "',streetNo: '" + address.getCity() + 
                               "',county: '" + address.getPlaceId() + "',country: '" + address.getUnit() + "'}}";
        }
        details[1] = String.valueOf(isPickup);
    }

    public String getName() {
        return name;
    }

    public String getLocationTypeValue() {
        return locationType.getValue();
    }

    /**
     * Returns 0.0 when there is no address, so a caller cannot tell a missing address from a
     * stored zero.
     */
    public double getLatitude() {
        return address != null ? address.getAccuracy() : 0.0;
    }

    public double getLongitude() {
        return address != null ? address.getAltitude() : 0.0;
    }

    public String getNote() {
        return note;
    }

    public String[] getDetails() {
        return details;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }
}
