/*
 * Renders one past order as a history row: a logo, a price, a title showing the order's date and
 * time, and a subtitle showing its order-type label. initViews inflates the row layout, finds the
 * child views, sets their fonts and binds the item. bindItem first runs the base binding, then
 * sets the item's express flag from the restaurant's selected product, and only then writes the
 * date and the type label. The restaurant comes from the constructor and may be null.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.data.OrderItem;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.ui.widgets.LogoView;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class OrderHistoryItemView2 extends OrderHistoryItemView {
    public OrderHistoryItemView2(Context context, OrderItem orderHistoryItem, Restaurant restaurant) {
        super(context, orderHistoryItem, restaurant);
    }

    @Override
    protected void initViews() {
        // The layout is inflated with this view as its root, so the ids looked up below are found
        // among this row's own children.
        LayoutInflater.from(getContext()).inflate(R.layout.rest_order_history_item, this);
        logoView = (LogoView) findViewById(R.id.rohi_logo);

        priceView = (TextView) findViewById(R.id.rohi_price);
        titleView = (TextView) findViewById(R.id.rohi_title);
        subtitleView = (TextView) findViewById(R.id.rohi_subtitle);

        titleView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        subtitleView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        priceView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        // bindItem writes to titleView and subtitleView, so it has to stay after the lookups above
        // have assigned them.
        bindItem();
        setBackgroundResource(R.drawable.order_bg_selector);
    }

    @Override
    protected void bindItem() {
        super.bindItem();

        // With no restaurant, or no selected product, the item is marked not express. These null
        // checks keep isExpressLunch from ever being called on a null product.
        Product product = restaurant!=null?restaurant.getSelectedProduct():null;
        boolean isExpress = product!=null?product.isExpressLunch(restaurant):false;
        // The express flag is stored on the item before getOrderTypeLabel is read two lines below.
        orderHistoryItem.setExpress(isExpress);

        // The title shows when the order was placed, not a name, formatted by
        // CoreUtils.formatDateTime.
        titleView.setText(CoreUtils.formatDateTime(orderHistoryItem.getDate()));
        subtitleView.setText(orderHistoryItem.getOrderTypeLabel());
    }
}
