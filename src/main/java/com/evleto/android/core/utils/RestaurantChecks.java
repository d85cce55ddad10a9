/*
 * Answers yes/no questions about ordering from two sources: app settings read through
 * SettingsLoader, which default to false when missing, and the flags of a venue or a branch. The
 * branch checks hold only for deliveries and return false for a null branch, so callers can pass a
 * branch without testing it for null.
 */
package com.evleto.android.core.utils;

import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.ServiceFlags;
import com.evleto.android.core.model.Venue;

/**
 * Checks of what the app configuration and a restaurant offer.
 */
public class RestaurantChecks {

    private RestaurantChecks() {}

    /**
     * True when the app serves a restaurant with several locations (setting
     * app.multi_location_restaurant), so the user's location must be checked before ordering.
     */
    public static boolean isEnabled() {
        return SettingsLoader.getSettings().getBoolean("app.multi_location_restaurant", false);
    }

    /**
     * Setting app.has_order_tracking.
     */
    public static boolean hasOrderTracking() {
        return SettingsLoader.getSettings().getBoolean("app.has_order_tracking", false);
    }

    /**
     * Payment is deferred unless the venue takes full online payments.
     */
    public static boolean supportsDeferredPayment(Venue venue) {
        // The venue must not be null, because its service mask is read without a check.
        return !ServiceFlags.FULL_ONLINE_PAYMENTS.matches(venue.getServiceMask());
    }

    /**
     * Deliveries of a branch that has order tracking can be followed.
     */
    public static boolean isRestaurantTracked(Branch branch, OrderType orderType) {
        // && stops at the first false, so the branch is read only for deliveries and only when it
        // is present.
        return orderType == OrderType.DELIVERY && branch != null && branch.hasOrderTracking();
    }

    /**
     * The delivery time is shown for deliveries from a branch that delivers.
     */
    public static boolean isDeliveryTimeShown(Branch branch, OrderType orderType) {
        // As above, the branch is consulted only for a delivery and a non-null branch, and it is
        // asked about deliveries.
        return orderType == OrderType.DELIVERY && branch != null && branch.isAvailableFor(orderType);
    }
}
