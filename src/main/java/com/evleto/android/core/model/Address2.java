/*
 * Extends Address3 with fields that override or add to it. A street number or postal code set here
 * wins over the stored one; otherwise the Address3 values show through. The display strings are
 * built from these parts with join, which skips empty parts, so a missing part never leaves a
 * doubled separator. Constructors start from a source address, from typed-in text or from
 * coordinates, each tagged with a LocationType.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

/**
 * The place a guest orders for: a stored Address3 plus how it was found (typed in, near me...),
 * the street number, postal and country codes, a business name or hotel code, and whether the
 * guest still has to confirm it.
 */
public class Address2 extends Address3 {

    /**
     * How the location was chosen; the value is what the preferences keep.
     */
    public enum LocationType {
        NA(""),
        USER_ADDRESS("UserAddress"),
        NEAR_ME("NearMe");

        private String value;

        LocationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Unknown or empty values give NA.
         */
        public static LocationType fromValue(String value) {
            for (LocationType t : values()) {
                // The comparison runs on the constant's value, so a null argument matches no
                // constant and reaches the NA fallback without an exception.
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return NA;
        }
    }

    /**
     * Starts as NA; setLocationType turns null into NA, while the constructors store their
     * argument as given.
     */
    private LocationType locationType = LocationType.NA;
    private String streetNumber;
    private String postalCode;
    private String countryCode;
    private String businessAddress;
    private String hotelCode;
    private String addressLine;
    private boolean needsConfirmation;
    private boolean noService;

    public Address2() {
    }

    public Address2(Address3 source, LocationType locationType) {
        super(source);
        this.locationType = locationType;
    }

    /**
     * A location typed in as city (kept as the state), street and street number.
     */
    public Address2(String state, String street, String city, LocationType locationType) {
        // Each argument goes to the Address3 setter of the same name, so city and state stay
        // separate; the street number and coordinates stay unset.
        setState(state);
        setStreet(street);
        setCity(city);
        this.locationType = locationType;
    }

    /**
     * A location known only by its coordinates.
     */
    public Address2(double latitude, double longitude, LocationType locationType) {
        // Street and text parts stay empty, so isIncomplete reports true for such a location until
        // a street is set.
        setLatitude(latitude);
        setLongitude(longitude);
        this.locationType = locationType;
    }

    public LocationType getLocationType() {
        return locationType;
    }

    public void setLocationType(LocationType locationType) {
        this.locationType = locationType != null ? locationType : LocationType.NA;
    }

    @Override
    public String getStreetNumber() {
        // Routes the Address3 getter through getStreetNo, so callers of the inherited method also
        // see a street number set here.
        return getStreetNo();
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    /**
     * The street number: the one set on this location, else the stored address's.
     */
    public String getStreetNo() {
        // An empty local value counts as absent. Example: a local empty value with a stored 12
        // gives 12.
        return !TextUtils.isEmpty(streetNumber) ? streetNumber : super.getStreetNumber();
    }

    public void setStreetNo(String streetNo) {
        this.streetNumber = streetNo;
    }

    @Override
    public String getPostalCode() {
        // Unlike the street number, only null falls back here, so an empty postal code set on this
        // object hides the stored one.
        return postalCode != null ? postalCode : super.getPostalCode();
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(String businessAddress) {
        this.businessAddress = businessAddress;
    }

    public String getHotelCode() {
        return hotelCode;
    }

    public void setHotelCode(String hotelCode) {
        this.hotelCode = hotelCode;
    }

    public boolean isHotel() {
        // Any non-empty hotel code marks the location as a hotel.
        return !TextUtils.isEmpty(hotelCode);
    }

    public boolean isNeedsConfirmation() {
        return needsConfirmation;
    }

    public void setNeedsConfirmation(boolean needsConfirmation) {
        this.needsConfirmation = needsConfirmation;
    }

    /**
     * Marks a location no restaurant delivers to.
     */
    public void setNoService(boolean noService) {
        this.noService = noService;
    }

    /**
     * The business at the location, if any.
     */
    public String getName() {
        // Same field as getBusinessAddress.
        return businessAddress;
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(businessAddress);
    }

    /**
     * "Street number" as one line, unless a line was given as a whole.
     */
    @Override
    public String getAddressLine() {
        // A line set whole through setAddressLine wins even when street and number are also set.
        if (!TextUtils.isEmpty(addressLine)) {
            return addressLine;
        }
        // Example: street Main St and number 5 give "Main St 5"; a missing number gives "Main St".
        return join(" ", getStreet(), getStreetNo());
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public String getAddress() {
        return getAddressLine();
    }

    /**
     * "Postal code city, country code".
     */
    public String getAddressDetails() {
        // Uses the state, not the city. Example: postal 1000, state Town and country XY give "1000
        // Town, XY"; with no postal code it is "Town, XY".
        return join(", ", join(" ", getPostalCode(), getState()), countryCode);
    }

    /**
     * The whole address on one line, as it is given to the geocoder.
     */
    public String getFullAddress() {
        // Continuing the example: "Main St 5, 1000 Town, XY", with empty parts dropping out along
        // with their separators.
        return join(", ", getAddressLine(), getAddressDetails());
    }

    public boolean hasLocation() {
        // Coordinates of exactly 0,0 count as no location, since unset doubles are 0.
        return getLatitude() != 0 || getLongitude() != 0;
    }

    /**
     * A location is incomplete while it has no street or no coordinates, or still needs to be
     * confirmed.
     */
    public boolean isIncomplete() {
        // Any one of the three makes it incomplete; a complete location needs a street, a nonzero
        // coordinate and no pending confirmation.
        return TextUtils.isEmpty(getStreet()) || !hasLocation() || needsConfirmation;
    }

    public boolean isSameAs(Address3 other, boolean geocoded) {
        // Delegates to the Address3 comparison and passes geocoded on unchanged.
        return isSameAddress(other, geocoded);
    }

    /**
     * Null and empty parts are skipped and the separator goes only between kept parts, so a call
     * with every part empty returns an empty string.
     */
    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
