/*
 * A list row that shows one OrderItem's logo, location name, formatted date and price from the
 * order_history_item layout. Construction inflates and styles the children and then binds the
 * item. setOrderHistoryItem and update later rebind the same children, which lets a ListView
 * recycle the row.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.data.OrderItem;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.ui.widgets.LogoView;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class OrderHistoryItemView extends LinearLayout implements Updatable {
    protected OrderItem orderHistoryItem;
    protected LogoView logoView;
    protected TextView priceView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected Restaurant restaurant;

    public OrderHistoryItemView(Context context, OrderItem orderHistoryItem, Restaurant restaurant) {
        super(context);
        // orderHistoryItem must be set before initViews, which binds it at its end.
        this.orderHistoryItem = orderHistoryItem;
        this.restaurant = restaurant;
        initViews();
    }

    public OrderHistoryItemView(Context context, OrderItem orderHistoryItem) {
        super(context);
        this.orderHistoryItem = orderHistoryItem;
        initViews();
    }

    public void setOrderHistoryItem(OrderItem orderHistoryItem) {
        this.orderHistoryItem = orderHistoryItem;
        bindItem();
    }

    protected void bindItem() {
        // The logo is loaded from the item's subtitle at the history_place_logo size, with that
        // dimension truncated to whole pixels.
        logoView.load(orderHistoryItem.getSubtitle(), (int) getResources().getDimension(R.dimen.history_place_logo));
        titleView.setText(orderHistoryItem.getLocationName());
        subtitleView.setText(CoreUtils.formatDate(orderHistoryItem.getDate()));
        // The item draws its own price into priceView, given the main colour.
        orderHistoryItem.showPrice(priceView, getResources().getColor(R.color.main_color));
    }

    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.order_history_item, this);
        // Children are looked up before bindItem, which writes to them.
        logoView = (LogoView) findViewById(R.id.ohi_logo);
        priceView = (TextView) findViewById(R.id.ohi_price);
        titleView = (TextView) findViewById(R.id.ohi_title);
        subtitleView = (TextView) findViewById(R.id.ohi_subtitle);

        titleView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        subtitleView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        priceView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

        setBackgroundResource(R.drawable.order_bg_selector);
        bindItem();
    }

    @Override
    public void update(Object o) {
        bindItem();
    }
}
