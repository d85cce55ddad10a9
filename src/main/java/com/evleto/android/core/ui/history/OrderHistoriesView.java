/*
 * Wraps an OrderHistoriesListView and restores its scroll. The list reports the opened row through
 * a ScrollPositionListener, and each setOrders call selects that row again after the rows are
 * replaced.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;
import android.widget.FrameLayout;

import com.evleto.android.core.data.OrderItem;
import com.evleto.android.core.model.Restaurant;

import java.util.List;

/**
 * The order history list of OrderHistoriesActivity; it remembers the row last opened so that the
 * list comes back at the same place.
 */
public class OrderHistoriesView extends FrameLayout {

    /**
     * Told the position of a row when it is opened.
     */
    public interface ScrollPositionListener {
        void onPositionChanged(int position);
    }

    private final OrderHistoriesListView listView;
    /**
     * Starts at 0, so the first load shows the top of the list.
     */
    private int position;

    public OrderHistoriesView(Context context) {
        super(context);
        listView = new OrderHistoriesListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the orders; with a restaurant, the rows are those of its own history.
     */
    public void setOrders(List<OrderItem> orders, boolean hasMore, Restaurant restaurant) {
        listView.setHasMoreOption(hasMore);
        // The boolean tells the list whether it shows a single restaurant's history; the
        // restaurant itself is passed too.
        listView.setOrders(orders, restaurant != null, new ScrollPositionListener() {
            @Override
            public void onPositionChanged(int newPosition) {
                position = newPosition;
            }
        }, restaurant);
        listView.setSelection(position);
    }
}
