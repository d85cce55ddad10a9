/*
 * Builds one section of a cart: an optional name header, one `CartItemView` per order line and a
 * `CartTotalsView` at the end. `populate` adds up the price subtotal and, if asked, the cost
 * subtotal while it adds the item rows, then hands both to `addTotals`. `addTotals` either binds
 * the totals at once or shows a loading state. In the second case it registers a `CartListener` on
 * the controller and binds the totals each time the cart reports an update. Views are only added,
 * never removed, so each call appends a new set of rows.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.RangeTable;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.CartListener;
import com.evleto.android.core.cart.LineItem;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class CartSectionView2 extends LinearLayout {

    private int bigMargin;

    public CartSectionView2(Context context) {
        this(context, null);
    }

    public CartSectionView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartSectionView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        // Used as the header margins and the side margins of the totals view.
        bigMargin = getResources().getDimensionPixelSize(R.dimen.big_margin);

    }

    /**
     * `user` and `payments` are dereferenced in `addTotals` without null checks, so both must be
     * non-null.
     */
    public void populate(
            UserAccount user,
            CouponView couponView,
            boolean showName,
            List<OrderLine> items,
            CartController cartController,
            DeliveryZone deliveryZone,
            DinerSelectionsView.SelectionListener listener,
            boolean shouldShowFirstItemBorder,
            boolean addRangeToTotals,
            boolean showCost,
            double orderCharge,
            DisplayContext displayContext,
            List<Payment> payments,
            boolean showDiscounts,
            RangeTable.Range range,
            StockLookup stockLookup) {

        // The header is the user's name, upper-cased, with a big margin on its top, left and
        // bottom.
        if (showName) {
            TextView txName = new TextView(getContext());
            txName.setTextColor(getResources().getColor(R.color.main_color));
            txName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
            txName.setText(user.getName());
            txName.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            txName.setGravity(Gravity.CENTER_VERTICAL);
            txName.setAllCaps(true);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = lp.leftMargin = lp.bottomMargin = bigMargin;
            addView(txName, lp);
        }

        double subtotal = 0;
        double costSubtotal = 0;
        for (int j = 0; j < items.size(); j++) {
            final OrderLine item = items.get(j);
            // Adds each line's total times its count, e.g. lines of 4.5 × 2 and 3 × 1 give a
            // subtotal of 12.0.
            subtotal += item.getTotalPrice() * item.getCount();

            // The cost subtotal grows only when `showCost` is set and the line has a menu item;
            // otherwise it stays 0.
            if (showCost && item.getMenuItem() != null) {
                costSubtotal += item.getMenuItem().getCost() * item.getCount();
            }

            CartItemView itemView = new CartItemView(getContext());
            itemView.setBackgroundResource(R.drawable.bg_white_gray_selection);

            // Every row after the first gets a top border; the first gets one only when the caller
            // asks for it.
            if (shouldShowFirstItemBorder || j > 0) {
                itemView.showTopBorder();
            }
            itemView.bind(stockLookup, item, displayContext);

            // `item` is a fresh final local in each iteration, so each row's click reports its own
            // line.
            if (listener != null) {
                itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        listener.onClickSelection(item);
                    }
                });
            }

            addView(itemView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The zone goes to the totals only when `addRangeToTotals` is set. `multipleItems` is true
        // for two or more lines, and `showName` is passed on as the `showLoading` flag.
        addTotals(user, couponView, subtotal, costSubtotal, addRangeToTotals ? deliveryZone : null, cartController, items.size() > 1, orderCharge, showName, payments, showDiscounts, range);
    }

    private void addTotals(final UserAccount user, CouponView couponView, double subtotal, double costSubtotal, final DeliveryZone deliveryZone, final CartController cartController, boolean multipleItems, double orderCharge, boolean showLoading, List<Payment> payments, boolean showDiscounts, final RangeTable.Range fixedRange) {

        final CartTotalsView totals = new CartTotalsView(getContext());
        // Asked before the branch below, since any discount forces the deferred path.
        boolean hasDiscounts = cartController.hasDiscounts(user, showLoading);

        boolean isVisible;
        // Totals can be bound right away only when nothing has to be loaded first
        if (!hasDiscounts && !(costSubtotal > 0) && deliveryZone == null && fixedRange == null && payments.isEmpty() && !user.hasOrders()) {
            // On this path `bindTotals` gets no zone, line items or range, and its return value
            // alone decides whether the totals are added.
            isVisible = totals.bindTotals(user, couponView, subtotal, cartController.getDiscount(false), costSubtotal, null, null, multipleItems, orderCharge, payments, user.getOrders(), showDiscounts, null, showLoading);
        } else {
            totals.showLoading();
            cartController.addListener(new CartListener() {
                @Override
                public void onCartUpdated(List<? extends LineItem> lineItems, boolean cached) {
                    // Clears the loading state on every update, not only the first.
                    totals.hideLoading(null);

                    double discount = cartController.getDiscount(false);
                    // A fixed range passed by the caller wins; a range is derived from the zone
                    // only when none was given.
                    RangeTable.Range range = fixedRange;
                    if (range == null && deliveryZone != null) {
                        // Looks up the zone's range for the current discount, then builds a range
                        // from 0 to the user's credit that keeps that range's label. With credit
                        // 20 and a found label, the range is 0–20 with that label. No match leaves
                        // the range null.
                        RangeTable.Range deliveryRange = deliveryZone.findRange(discount);
                        range =
                                deliveryRange != null ? new RangeTable.Range(
                                        0,
                                        (float) user.getCredit(),
                                        deliveryRange.getLabel())
                                        : null;
                    }

                    if (!totals.bindTotals(
                            user,
                            couponView,
                            subtotal,
                            discount,
                            costSubtotal,
                            deliveryZone,
                            lineItems,
                            multipleItems,
                            orderCharge,
                            payments,
                            user.getOrders(),
                            showDiscounts,
                            range,
                            showLoading)) {

                        // Totals that bind to nothing are hidden, since on this path the view was
                        // already added.
                        totals.setVisibility(GONE);
                    }
                }

                @Override
                public void onCartMessage(String message) {
                    // A cart message only ends the loading state; the totals stay unbound.
                    totals.hideLoading(null);
                }
            });
            // The totals are added right away so the loading state shows until the listener fires.
            isVisible = true;
        }
        if (isVisible) {
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = lp.rightMargin = bigMargin;
            addView(totals, lp);
        }
    }

}
