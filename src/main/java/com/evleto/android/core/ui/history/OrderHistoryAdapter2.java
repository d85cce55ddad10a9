/*
 * Supplies order-history rows built as OrderHistoryItemView2 instead of the base item view, and
 * hands each row the restaurant given at construction so that it can work out whether the order is
 * express.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;

import com.evleto.android.core.data.OrderItem;
import com.evleto.android.core.model.Restaurant;

import java.util.List;

public class OrderHistoryAdapter2 extends OrderHistoryAdapter{
    private Restaurant restaurant;
    public OrderHistoryAdapter2(List<OrderItem> objects, boolean showMoreBtn, Restaurant restaurant) {
        super(objects, showMoreBtn);
        this.restaurant = restaurant;
    }

    @Override
    protected OrderHistoryItemView createItemView(Context context, OrderItem orderItem) {
        return new OrderHistoryItemView2(context, orderItem, restaurant);
    }
}
