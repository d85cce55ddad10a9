/*
 * Reports the checkout's time and zone choice as one CUSTOM-category event through the shared
 * Analytics instance, and keeps no state of its own.
 */
package com.evleto.android.core.utils.analytics;

import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.TimeSlot;

/**
 * Analytics of checkout choices.
 */
public class AnalyticsLogger {

    private AnalyticsLogger() {}

    /**
     * The arrival time chosen at checkout: "ASAP" or the chosen time (ms), and the delivery zone.
     */
    public static void trackOrderingTime(TimeSlot timeSlot, DeliveryZone deliveryZone) {
        // A null slot is treated like an all-day one, so getTimeMillis is read only for a set
        // slot.
        EventParams params = new EventParams()
                .put("Time", timeSlot == null || timeSlot.isAllDay() ? "ASAP" : String.valueOf(timeSlot.getTimeMillis()));
        // Without a zone the key is left out rather than sent empty.
        if (deliveryZone != null) {
            params.put("Delivery Zone", deliveryZone.getName());
        }
        Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_CONFIRM_TIME, EventCategory.CUSTOM, params);
    }
}
