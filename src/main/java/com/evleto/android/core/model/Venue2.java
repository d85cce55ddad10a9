/*
 * Abstract base for a venue's basic details: name, description, a location held as a Currency,
 * phone, time zone and two bit masks. capabilities is read with VenueCapability and features with
 * VenueFeature; each enum constant holds one bit, and its has method tests that bit in a given
 * sum. OrderSettings applies the same enums to its own masks.
 */
package com.evleto.android.core.model;

import java.io.Serializable;
import java.util.TimeZone;

abstract public class Venue2 implements Serializable {
    private String name;
    private String description;
    private Currency location;
    private String phone;
    private int capabilities, features;
    private TimeZone timeZone;

    /**
     * True when bit 9 is set, e.g. capabilities 512 or 520.
     */
    public boolean hasSameMenuForOrderTypes() {
        return VenueCapability.SAME_MENU_FOR_ORDER_TYPES.has(capabilities);
    }

    /**
     * Ordering is on unless the NO_ORDERING_SUPPORTED capability bit is set.
     */
    public boolean isOrderingEnabled() {
        return !VenueCapability.NO_ORDERING_SUPPORTED.has(capabilities);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Currency getLocation() {
        return location;
    }

    public void setLocation(Currency location) {
        this.location = location;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Each constant is one bit; the masks carry these shift values, not the ordinals, and the
     * positions are not in declaration order.
     */
    public enum VenueCapability {
        SERVICE_TYPE_DELIVERY(1 << 3),
        SERVICE_TYPE_PICKUP(1 << 4),
        SERVICE_TYPE_TABLE(1 << 5),
        ORDER_TO_TABLE(1 << 8),
        SAME_MENU_FOR_ORDER_TYPES(1 << 9),
        POINTS_FOR_TABLE_ORDERS(1 << 13),

        SUPPORT_RESERVATION(1 << 15),
        SUPPORT_POS_REQUEST(1 << 17),

        NO_ORDERING_SUPPORTED(1 << 20),

        STRICT_DELIVERY_POLICY(1 << 19),

        SERVICE_TYPE_IN_PERSON(1 << 29),

        HAS_NO_CASH_PAYMENTS(1 << 12),
        REMOTE_PRINTING(1 << 18),
        HAS_PAYMENTS(1 << 30);

        int value;

        VenueCapability(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * True when this bit is set, whatever else sum holds: REMOTE_PRINTING is 1 << 18 = 262144,
         * so a sum of 262152 (that bit plus 8) gives true.
         */
        public boolean has(int sum) {
            return (sum & value) != 0;
        }
    }

    /**
     * Shares bit positions 13, 18, 19 and 30 with VenueCapability, so a feature must be tested
     * against the features mask, not capabilities; OrderSettings does so for its printing checks.
     */
    public enum VenueFeature {
        LOCAL_PRINTING(1 << 13),
        THIRD_PARTY_LABELS(1 << 18),
        NO_SPLIT_PAYMENTS(1 << 14),
        HAS_EXPRESS_LUNCH(1 << 19),
        HAS_CAPACITY_MANAGEMENT(1 << 21),
        MARKETING_TARGET_FLAG_1(1 << 30),
        HAS_ORDER_TRACKING(1 << 24);

        int value;

        VenueFeature(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public boolean has(int sum) {
            return (sum & value) != 0;
        }
    }
}
