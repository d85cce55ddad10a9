/*
 * Describes the settings of one order type, chiefly two bit masks: capabilities, tested with
 * Venue2.VenueCapability, and features, tested with Venue2.VenueFeature. The delivery, pickup and
 * table checks first require the NO_ORDERING_SUPPORTED bit to be clear and then test a service
 * bit, while the printing checks read the masks directly. getLabel and getMinimumOr fall back to
 * another value when their own is empty or not positive.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import java.io.Serializable;

public class OrderSettings implements Serializable {
    private String name;
    private String shortName;
    private String displayName;
    private OrderType type;
    private int capabilities, features;
    private String code;
    private boolean enabled;
    private int minimum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public OrderType getType() {
        return type;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    public int getFeatures() { return this.features; }

    public void setFeatures(int features) { this.features = features; }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * An empty or null display name falls back to the short name, which may itself be null.
     */
    public String getLabel() {
        return TextUtils.isEmpty(displayName) ? shortName : displayName;
    }

    public boolean supportsDelivery() {
        return isOrderingSupported() && Venue2.VenueCapability.SERVICE_TYPE_DELIVERY.has(getCapabilities());
    }

    public boolean supportsPickup() {
        return isOrderingSupported() && Venue2.VenueCapability.SERVICE_TYPE_PICKUP.has(getCapabilities());
    }

    public boolean supportsTable() {
        return isOrderingSupported() && Venue2.VenueCapability.SERVICE_TYPE_TABLE.has(getCapabilities());
    }

    /**
     * Needs both the table service bit (1 << 5) and ORDER_TO_TABLE (1 << 8); capabilities 32 alone
     * makes supportsTable true but this false.
     */
    public boolean supportsTableOrdering() {
        return isOrderingSupported() && Venue2.VenueCapability.SERVICE_TYPE_TABLE.has(getCapabilities()) && Venue2.VenueCapability.ORDER_TO_TABLE.has(getCapabilities());
    }

    /**
     * The in-person bit counts even when NO_ORDERING_SUPPORTED is set, while the pickup and table
     * routes into this check still require ordering.
     */
    public boolean supportsInPerson() {
        return supportsPickup() || supportsTable() || Venue2.VenueCapability.SERVICE_TYPE_IN_PERSON.has(getCapabilities());
    }

    public boolean isOrderingSupported() {
        return !Venue2.VenueCapability.NO_ORDERING_SUPPORTED.has(getCapabilities());
    }

    public boolean hasStrictDeliveryPolicy() {
        return Venue2.VenueCapability.STRICT_DELIVERY_POLICY.has(getCapabilities());
    }

    /**
     * Remote printing is a capability bit while local printing and third-party labels are feature
     * bits, so the three checks read different masks.
     */
    public boolean hasRemotePrinting() {
        return Venue2.VenueCapability.REMOTE_PRINTING.has(capabilities);
    }

    public boolean hasLocalPrinting() {
        return Venue2.VenueFeature.LOCAL_PRINTING.has(features);
    }

    public boolean hasThirdPartyLabels() {
        return Venue2.VenueFeature.THIRD_PARTY_LABELS.has(features);
    }

    /**
     * True only when none of the three printing bits is set.
     */
    public boolean hasNoPrinting() {
        return !hasRemotePrinting() && !hasLocalPrinting() && !hasThirdPartyLabels();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMinimum() {
        return minimum;
    }

    /**
     * A positive minimum wins; otherwise a non-null order's selected index is used, which
     * Basket.setCountMin writes. Example: minimum 0 with index 5 gives 5, minimum 10 gives 10, and
     * a null order gives the stored minimum even if it is 0.
     */
    public int getMinimumOr(Restaurant order) {
        return minimum > 0 || order == null ? minimum : order.getSelectedIndex();
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }
}
