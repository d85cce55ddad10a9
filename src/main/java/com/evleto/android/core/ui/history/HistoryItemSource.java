/*
 * Gives the order and restaurant ids for a list row position.
 */
package com.evleto.android.core.ui.history;

public interface HistoryItemSource {
    public String getOrderId(int position);

    public String getRestaurantId(int position);
}
