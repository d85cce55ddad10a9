/*
 * Builds the summary of a group cart. showSummary keeps the callbacks and the cart, renders the
 * rows, and registers a CartListener so each cart update rebuilds them. refreshDiners clears the
 * view, makes one DescriptionRow per diner priced with CartTotals.getItemTotal, and ends with the
 * cart total through CartSummaryView's addRows and addTotal.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.view.View;

import com.evleto.android.core.R;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.CartListener;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.format.CartTotals;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.ui.widgets.DescriptionRow;
import com.evleto.android.core.utils.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a seated group cart: one row per diner with that diner's total, where a tap opens the
 * diner's page, then the total of the order.
 */
public class GroupOrderSummaryView extends CartSummaryView {

    private CartCallbacks callbacks;
    /**
     * Read by refreshDiners, so showSummary must have set it before the first rebuild.
     */
    private Order2 cart;

    public GroupOrderSummaryView(Context context) {
        super(context);
    }

    public void showSummary(List<UserAccount> diners, CartController controller, CartCallbacks callbacks,
                            boolean hasCharges, Order2 cart, DeliveryZone dataSource, double amount) {
        this.callbacks = callbacks;
        this.cart = cart;
        refreshDiners(diners, hasCharges);
        // The rows follow the cart as the diners' panes do: worked out again when its discounts arrive.
        controller.addListener(new CartListener() {
            @Override
            public void onCartUpdated(List<? extends LineItem> items, boolean applyPromo) {
                refreshDiners(diners, hasCharges);
            }

            @Override
            public void onCartMessage(String message) {
            }
        });
    }

    /**
     * Rebuilds the rows; with charges the total is shown as the balance due.
     */
    public void refreshDiners(List<UserAccount> diners, boolean hasCharges) {
        // Rebuilding from scratch lets refreshDiners run repeatedly without duplicating rows.
        removeAllViews();
        List<SummaryRow> rows = new ArrayList<>();
        for (final UserAccount diner : diners) {
            DescriptionRow row = new DescriptionRow(getContext(), PersonHelper.getDisplayName(diner, false),
                    PriceFormatter.getInstance().formatPriceWithSuffix(CartTotals.getItemTotal(cart, diner), null, "",
                            getResources().getColor(R.color.text_black)), R.style.CartDiscountSubtitle);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callbacks field is read at tap time, so the callbacks given by the
                    // latest showSummary receive the tap.
                    callbacks.goToDiner(diner);
                }
            });
            rows.add(new SummaryRow(row));
        }
        addRows(rows);
        // The total of the whole cart follows the diners' rows.
        addTotal(CartTotals.getCartTotal(cart), null, true, hasCharges);
    }
}
