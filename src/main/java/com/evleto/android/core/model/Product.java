/*
 * Models one location of a restaurant on top of OrderSettings, whose capability and feature bits
 * back the service and payment checks here; several accessors are aliases for those bits or for
 * its service tests. Delivery zones are found by name or by coordinates, and a zone's positive fee
 * overrides the weight as the delivery price. Split-payment and express-lunch checks combine this
 * location's bits with a Restaurant the caller passes, which may be null. The availability list
 * and descriptions map become JSON text through AvailabilityJsonWriter and OrderJsonWriter, or an
 * empty string when there is nothing to write.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.CoreManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Product extends OrderSettings implements Serializable {

    private String name;
    private OpeningHours price;
    private OpeningHours basePrice;
    private List<KeyValue> groups;
    private List<DeliveryZone> portions;
    private double weight;
    private Set<Tag> tags;
    private double rating;
    private List<Availability> steps;
    private double volume;
    private int level;
    /**
     * Starts empty, but setDescriptions can store null; getDescriptions then puts back an empty
     * map and getDescriptionsJson returns "".
     */
    private Map<Integer, String> descriptions = new HashMap<>();
    private String id;
    private Address3 address;
    private boolean disabledAnalytics;
    /**
     * Minutes; leadTimeFor treats zero or less as unset.
     */
    private int pickupLeadTime;

    /**
     * The id of the location.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Same field as getId and getShopId, so setId and setLocationId overwrite each other.
     */
    public String getLocationId() {
        return id;
    }

    public void setLocationId(String locationId) {
        this.id = locationId;
    }

    public Address3 getAddress() {
        return address;
    }

    public void setAddress(Address3 address) {
        this.address = address;
    }

    /**
     * The capability bits (Venue2.VenueCapability) of the location.
     */
    public int getFlags() {
        return getCapabilities();
    }

    public void setFlags(int flags) {
        setCapabilities(flags);
    }

    /**
     * The feature bits (Venue2.VenueFeature) of the location.
     */
    public int getFlags1() {
        return getFeatures();
    }

    public void setFlags1(int flags1) {
        setFeatures(flags1);
    }

    public boolean isDisabledAnalytics() {
        return disabledAnalytics;
    }

    public void setDisabledAnalytics(boolean disabledAnalytics) {
        this.disabledAnalytics = disabledAnalytics;
    }

    public int getPickupLeadTime() {
        return pickupLeadTime;
    }

    public void setPickupLeadTime(int pickupLeadTime) {
        this.pickupLeadTime = pickupLeadTime;
    }

    /**
     * Minutes needed before a pickup: the location's own lead time, else the restaurant's (which
     * the restaurant parser keeps as its selected index).
     */
    public int leadTimeFor(Restaurant restaurant) {
        // For example, a lead time of 10 gives 10 whatever the restaurant holds; 0 with a selected
        // index of 15 gives 15; 0 with a null restaurant gives 0.
        if (pickupLeadTime > 0 || restaurant == null) {
            return pickupLeadTime;
        }
        return restaurant.getSelectedIndex();
    }

    /**
     * An order can be set for a later time when the location's opening hours are known.
     */
    public boolean isSchedulable() {
        return getBasePrice() != null;
    }

    public String getShopId() {
        return id;
    }

    public String getShopName() {
        return getName();
    }

    /**
     * The short name shown where the full one does not fit.
     */
    public String getAltDisplayName() {
        return getShortName();
    }

    public boolean isDeliveryAvailable() {
        return supportsDelivery();
    }

    public boolean isPickupAvailable() {
        return supportsPickup();
    }

    public boolean isAtTableAvailable() {
        return supportsTable();
    }

    public boolean isInPersonAvailable() {
        return supportsInPerson();
    }

    public boolean isAvailable() {
        return isOrderingSupported();
    }

    public boolean hasOnlinePayment() {
        return hasPayments();
    }

    public String getName2() {
        return name;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public OpeningHours getPrice() {
        return price;
    }

    public void setPrice(OpeningHours price) {
        this.price = price;
    }

    public void setPriceFromString(String priceFromString) {
        price = OpeningHours.parseWeekly(priceFromString);
    }

    public List<KeyValue> getGroups() {
        return groups;
    }

    public void setGroups(List<KeyValue> groups) {
        this.groups = groups;
    }

    public KeyValue getFirstGroup() {
        // A null or empty list gives null instead of throwing.
        return groups != null && groups.size() > 0 ? groups.get(0) : null;
    }

    public OpeningHours getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(OpeningHours basePrice) {
        this.basePrice = basePrice;
    }

    public void setBasePriceFromString(String basePriceFromString) {
        basePrice = OpeningHours.parseWeekly(basePriceFromString);
    }

    public List<DeliveryZone> getPortions() {
        return portions;
    }

    public DeliveryZone findPortion(String name) {
        if (portions != null) {
            for (DeliveryZone portion : portions) {
                // Exact, case-sensitive match; the first zone with the name wins, and null comes
                // back when none match or the list is null.
                if (portion.getName().equals(name)) {
                    return portion;
                }
            }
        }

        return null;
    }

    public void setPortions(List<DeliveryZone> portions) {
        this.portions = portions;
    }

    public void setSteps(List<Availability> steps) {
        this.steps = steps;
    }

    public boolean isOnlyPolygons() {
        // A null or empty list counts as all polygons; any zone without a shape, or with a
        // non-polygon one, makes the answer false.
        if (portions != null) {
            for (DeliveryZone portion : portions) {
                if (portion.getShape() == null ||
                        portion.getShape().getType() != Shape2.ShapeType.POLYGON) {
                    return false;
                }
            }
        }

        return true;
    }

    // Falls back to the first zone if it has no shape
    public DeliveryZone findPortionAt(double latitude, double longitude) {
        DeliveryZone zone = DeliveryZone.findZone(portions, latitude, longitude);
        // findZone is tried first; the fallback needs a non-empty list whose first zone is
        // shapeless, so a shaped first zone that misses leaves the result null.
        if (zone == null && portions != null && !portions.isEmpty() && portions.get(0).getShape() == null) {
            zone = portions.get(0);
        }
        return zone;
    }

    public double getWeight() {
        return weight;
    }

    public double getPortionPrice(DeliveryZone portion) {
        // The weight is the default price and a zone fee replaces it only above zero: with weight
        // 2.5, a fee of 4.0 gives 4.0, while a fee of 0 or a null zone gives 2.5.
        double price = weight;
        if (portion != null && portion.getDeliveryFee() > 0) {
            price = portion.getDeliveryFee();
        }
        return price;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public void setTags(Set<Tag> tags) {
        this.tags = tags;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public List<Availability> getSteps() {
        return steps;
    }

    public String getStepsJson() {
        // A null or empty list gives "" rather than "[]".
        if (steps != null && !steps.isEmpty()) {
            return new AvailabilityJsonWriter().toJson(steps);
        }
        return "";
    }

    public Map<Integer, String> getDescriptions() {
        // The returned map is the field itself, so changes to it change this product.
        if (descriptions == null) {
            descriptions = new HashMap<>();
        }
        return descriptions;
    }

    public void setDescriptions(Map<Integer, String> descriptions) {
        this.descriptions = descriptions;
    }

    public String getDescriptionsJson() {
        if (descriptions != null && !descriptions.isEmpty()) {
            return new OrderJsonWriter().toJson(descriptions);
        }
        return "";
    }

    public boolean hasPayments() {
        // Both the HAS_PAYMENTS bit and CoreManager's isRestartAllowed must hold; isCashOnly and
        // isCardOnly build on this, so the CoreManager check reaches them too.
        return Venue2.VenueCapability.HAS_PAYMENTS.has(getCapabilities()) && CoreManager.getInstance().isRestartAllowed();
    }

    public boolean hasNoCashPayments() {
        // True when the HAS_NO_CASH_PAYMENTS bit is clear.
        return !Venue2.VenueCapability.HAS_NO_CASH_PAYMENTS.has(getCapabilities());
    }

    public boolean canSplitPayment(Restaurant restaurant) {
        // Splitting is allowed unless this location or the restaurant sets NO_SPLIT_PAYMENTS; with
        // a null restaurant only this location's bit counts.
        boolean flag = !Venue2.VenueFeature.NO_SPLIT_PAYMENTS.has(getFeatures());
        if (flag && restaurant != null) {
            flag = !Venue2.VenueFeature.NO_SPLIT_PAYMENTS.has(restaurant.getFeatures());
        }

        return flag;
    }

    /**
     * Whether the location caps the card payments it takes. No location data carries such a cap,
     * so there is none, and isLimitReached is false for every order.
     */
    public boolean hasPaymentLimit() {
        return false;
    }

    public boolean isLimitReached(Restaurant restaurant) {
        return false;
    }

    public boolean isCashOnly() {
        // No payments with that bit clear means cash only; payments with the bit set means card
        // only; the other two combinations give neither.
        return !hasPayments() && hasNoCashPayments();
    }

    public boolean isCardOnly() {
        return hasPayments() && !hasNoCashPayments();
    }

    public boolean isAvailableFor(OrderType orderType) {
        // A null orderType makes the switch throw NullPointerException; UNDEFINED and any other
        // unlisted type reach the false below.
        switch (orderType) {
            case DELIVERY:
                return supportsDelivery();

            case PICKUP:
                return supportsPickup();

            case IN_PERSON:
                return supportsInPerson();

            case AT_TABLE:
                return supportsTable();
        }

        return false;
    }

    public boolean isExpressLunch(Restaurant restaurant) {
        // The feature bit may come from this location or else the restaurant, but counts only with
        // pickup or table support: the bit on the restaurant with delivery-only support gives
        // false.
        boolean flag = Venue2.VenueFeature.HAS_EXPRESS_LUNCH.has(getFeatures());
        if (!flag && restaurant != null) {
            flag = Venue2.VenueFeature.HAS_EXPRESS_LUNCH.has(restaurant.getFeatures());
        }

        return (supportsPickup() || supportsTable()) && flag;
    }

    public void setExpressLunch(boolean flag) {
        if (flag) {
            // Sets or clears only the express-lunch bit in this location's own features, leaving
            // every other bit and the restaurant as they are.
            setFeatures(getFeatures() | Venue2.VenueFeature.HAS_EXPRESS_LUNCH.getValue());
        } else {
            setFeatures(getFeatures() & ~Venue2.VenueFeature.HAS_EXPRESS_LUNCH.getValue());
        }
    }

    public boolean isMarketingTarget() {
        return Venue2.VenueFeature.MARKETING_TARGET_FLAG_1.has(getFeatures());
    }

    public boolean hasOrderTracking() {
        return Venue2.VenueFeature.HAS_ORDER_TRACKING.has(getFeatures());
    }

    public boolean isAvailableForSession(OrderType orderType, Restaurant restaurant) {
        // Only in-person sessions are restricted, needing isExpressLunch; every other type,
        // UNDEFINED included, passes.
        return orderType != OrderType.IN_PERSON || isExpressLunch(restaurant);
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String formatWeight() {
        // One decimal in the default locale, so the separator can be a comma; for example, a
        // volume of 2.34 gives "2.3".
        return String.format("%.1f", getVolume());
    }
}
