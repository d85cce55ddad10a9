/*
 * Callbacks for the restaurant info dialog's location, phone and order-history buttons.
 */
package com.evleto.android.core.ui.restaurant;

public interface RestaurantInfoActions {
    void openLocation();
    void callPhone();
    void openOrderHistory();
}
