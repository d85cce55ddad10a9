/*
 * Scrollable view of one diner's cart. populate appends to the inflated container one of three
 * things: an empty-cart message, a coupon view on its own, or a CartSectionView2 with the line
 * items, optionally followed by an add-coupon link. When the user has orders, a CouponView is
 * bound to the first order and re-bound on each cart update by a listener registered on the
 * CartController. Coupon actions are sent as event-bus events rather than handled here. populate
 * never clears the container, and it adds a new cart listener on each call.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.CartListener;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.presenter.EventType;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class DinerSelectionsView extends ScrollView {

    private ViewGroup container;
    /**
     * big_margin, used for the side margins; half of it is used for top spacing.
     */
    private int margin;

    public DinerSelectionsView(Context context) {
        this(context, null);
    }

    public DinerSelectionsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DinerSelectionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        LayoutInflater.from(context).inflate(R.layout.cart_all_diner_selections, this);
        container = findViewById(R.id.cads_container);
        margin = getResources().getDimensionPixelSize(R.dimen.big_margin);
        // The initial bottom padding reserves only the footer height.
        setPadding(0);
    }

    /**
     * The bottom padding is the footer size plus the extra value; for example, a 56px footer plus
     * 20 gives 76. The top padding is half the margin.
     */
    public void setPadding(int bottomPadding) {
        container.setPadding(0, margin /2, 0, getResources().getDimensionPixelSize(R.dimen.ckt_footer_size) + bottomPadding);
    }

    public void populate(UserAccount user, boolean all, DeliveryZone zone, CartController cart,
                         SelectionListener listener, boolean disableUpdate,
                         boolean showTotal, double availablePoints, boolean showPointsRedeemed,
                         boolean enablePartyClick, StockLookup stock) {
        // all selects every order line; otherwise only the active items are shown.
        List<OrderLine> lineItems = all ? user.getOrderLines() : user.getActiveItems();
        CouponView coupon = null;
        // coupon stays null when the user has no orders, and that null is what CartSectionView2
        // receives.
        if (user.hasOrders()) {
            Order3 batch = user.getOrders().get(0);
            coupon = new CouponView(getContext());
            boolean showCoupon = shouldShowCoupon(batch, user);
            View.OnClickListener removeCoupon = null;
            // Only the current user gets a remove handler; for anyone else null is passed to bind.
            if (user.isCurrentUser()) {
                final CouponView finalCoupon = coupon;
                removeCoupon = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The coupon view itself is the event payload, so the handler can act on
                        // that view.
                        CoreManager.getInstance().getSession().getEventBus()
                                .trigger(EventType.CHECKOUT_SHOW_REMOVE_COUPON, new Object[]{finalCoupon});
                    }
                };
            }
            coupon.bind(batch, showCoupon, removeCoupon, showPointsRedeemed);
            final CouponView finalCoupon = coupon;
            // The listener checks hasOrders again on each update, because the user's orders can
            // change between updates. Each populate call registers another listener.
            cart.addListener(new CartListener() {
                @Override
                public void onCartUpdated(List<? extends LineItem> items, boolean clear) {
                    if (user.hasOrders()) {
                        Order3 batch = user.getOrders().get(0);
                        finalCoupon.bindCoupon(batch, shouldShowCoupon(batch, user));
                    }
                }

                @Override
                public void onCartMessage(String msg) {
                }
            });
        }
        // An empty cart returns early, so no cart section or add-coupon link is added.
        if (lineItems.isEmpty()) {
            // Only the coupon is shown when there is one
            if (user.hasOrders()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                params.leftMargin = margin;
                params.rightMargin = margin;
                params.topMargin = margin / 2;
                container.addView(coupon, params);
            } else {
                View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.cart_empty, null);
                TextView emptyText = emptyView.findViewById(R.id.ce_text);
                emptyText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
                emptyText.setText(user.isCurrentUser() ? getResources().getString(R.string.cart_empty) :
                        getResources().getString(R.string.cart_emptyOther, user.getName()));
                // Stretching the container to the ScrollView's full size, together with
                // setFillViewport, lets the empty view fill and centre on the screen.
                container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
                params.leftMargin = margin;
                params.rightMargin = margin;
                container.addView(emptyView, params);
            }
            return;
        }
        CartSectionView2 section = new CartSectionView2(getContext());
        List<Payment> filteredPayments = new ArrayList<>();
        // The filtered list holds the user's coupon payment when there is one, and is empty
        // otherwise.
        if (user.hasCoupon()) {
            filteredPayments.add(user.getCoupon());
        }
        // cart
        section.populate(user, coupon, false, lineItems, cart, zone, listener, false,
                disableUpdate, showTotal, availablePoints, null, filteredPayments, user.isCurrentUser(),
                null, stock);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.addView(section, params);
        // The add-coupon link appears only for the current user, with no orders, when
        // enablePartyClick is set. inflate appends the layout into the container.
        if (user.isCurrentUser() && !user.hasOrders() && enablePartyClick) {
            // We should check for our 'add coupon' option
            inflate(getContext(), R.layout.cart_add_coupon, container);
            TextView link = (TextView) findViewById(R.id.cads_add_card_link);
            // OR-ing keeps the paint's existing flags while adding the underline.
            link.getPaint().setFlags(link.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, link);
            link.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    CoreManager.getInstance().getSession().getEventBus().fire(EventType.CHECKOUT_SHOW_ADD_COUPON);
                }
            });
        }
    }

    private boolean shouldShowCoupon(Order3 batch, UserAccount user) {
        // True only when the user has active items, the order amount is exactly zero and the order
        // has no tags. For example, amount 0 with null tags and one active item gives true; amount
        // 5 gives false.
        return !user.getActiveItems().isEmpty() && batch.getAmount() == 0 && (batch.getTags() == null || batch.getTags().isEmpty());
    }

    /**
     * Passed through to CartSectionView2; this class never calls it.
     */
    public interface SelectionListener {
        void onClickSelection(OrderLine selection);
    }
}
