/*
 * Single shared tracker exposing tracking calls for deep links, restaurant views and searches,
 * menu items, carts, order start and checkout, provider events and connectivity failures. Callers
 * obtain it through getInstance and pass either raw values or an OrderInfo bundle. Each method
 * body is empty, so the tracking calls, initialize and reset change no state and record nothing.
 */
package com.evleto.android.core.utils.analytics.tracking;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Product;

import java.util.List;

/**
 * AnalyticsTracker - analytics tracking singleton; all methods are no-ops
 */

public class AnalyticsTracker {

    /**
     * Null until the first getInstance call, then the one shared tracker.
     */
    private static AnalyticsTracker instance;

    private AnalyticsTracker() {
    }

    /**
     * The private constructor leaves this as the only way to obtain a tracker. The first call
     * creates it and later calls return the same object.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void initialize(Application application) {
    }

    public void trackDeepLink(Uri uri, Context context) {
    }

    public void trackRestaurantView(Product session, List<String> availableOrderTypes) {
    }

    public void trackProviderEvent(ProviderEvent event) {
    }

    public void trackProviderEventWithValue(ProviderEvent event, String value) {
    }

    public void trackOrderEvent(OrderInfo orderInfo) {
    }

    public void trackOrderEventWithFlag(OrderInfo orderInfo, boolean isPickUp) {
    }

    public void trackConnectivity(String category, ApiException failure) {
    }

    public void trackMenuItem(String itemId, Product session, List<String> availableOrderTypes, int quantity) {
    }

    public void trackCart(List<Branch> branches) {
    }

    public void trackCartWithIds(List<Branch> branches, String restaurantId, String orderId) {
    }

    public void reset() {
    }

    public void trackRestaurantOrder(Product session, List<String> availableOrderTypes) {
    }

    public void trackOrderStart(OrderInfo orderInfo) {
    }

    public void trackOrderStartWithFlag(OrderInfo orderInfo, boolean isAuthenticated) {
    }

    public void trackRestaurantSearch(Product session, List<String> availableOrderTypes) {
    }

    public void trackCheckout(OrderInfo orderInfo) {
    }
}
