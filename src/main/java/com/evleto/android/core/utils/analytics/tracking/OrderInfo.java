/*
 * Bundles the data of one order for AnalyticsTracker's order, order-start and checkout calls. The
 * constructor takes everything except session, which stays null until setSession supplies it. Two
 * different Product types are involved: session uses the data package's Product, while restaurant
 * uses the model Product.
 */
package com.evleto.android.core.utils.analytics.tracking;

import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;

import java.util.List;

/**
 * OrderInfo - information wrapper: class to pass order data to AnalyticsTracker
 */

public class OrderInfo {
    private com.evleto.android.core.data.Product session;
    private Product restaurant;
    /**
     * Stores the caller's list reference as given, so later changes to that list show through.
     */
    private List<String> items;
    private String name;
    private Order3 fulfillment;
    private OrderType location;
    private boolean guest;
    private double total;
    private boolean scheduled;

    public OrderInfo(Product restaurant, List<String> items, String name, Order3 fulfillment, OrderType location, boolean guest, double total, boolean scheduled) {
        this.restaurant = restaurant;
        this.items = items;
        this.name = name;
        this.fulfillment = fulfillment;
        this.location = location;
        this.guest = guest;
        this.total = total;
        this.scheduled = scheduled;
    }

    public void setSession(com.evleto.android.core.data.Product session) {
        this.session = session;
    }
}
