/*
 * Builds a white, scrollable detail screen for one past order. The constructor wraps the order in
 * a CartController fed by an order-backed data source, then init inflates the layout and populate
 * fills the content container. populate moves the current user's account to the front and adds a
 * cart section for each account that qualifies. It then inserts the summary, donation, delivery
 * address, action buttons and cancellation reason at a running index. Clicks are routed to the
 * OrderHistoryView callback. setReviewState works on the review button and summary view that
 * populate creates, so it belongs after construction.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.R;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.data.SearchResults;
import com.evleto.android.core.format.AbstractRequestHandler;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Adjustment;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.RangeTable;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.cart.CartSectionView2;
import com.evleto.android.core.ui.cart.CouponView;
import com.evleto.android.core.ui.cart.DinerSelectionsView;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.reviews.ReviewFlowFactory;
import com.evleto.android.core.ui.widgets.LogoView;
import com.evleto.android.core.ui.widgets.address.AddressItemView;
import com.evleto.android.core.ui.widgets.container.ListDialog;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.PriceFormatter;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrderSelectionsView extends ScrollView {

    /**
     * Receives the screen's actions: review dialog, call, invoice links and directions.
     */
    private OrderHistoryView callback;
    private LormevoActionButton reviewButton;
    private UserInfo session;
    private Order order;
    /**
     * May be null. When null, the delivery zone lookup falls back to the customer's products, and
     * the call button and the reorder restaurant launch are skipped.
     */
    private Product branch;
    /**
     * Kept after populate so setReviewState can change its top margin once a rating exists.
     */
    private OrderSummaryView itemsView;
    /**
     * Shared by every cart section and by the summary view, so all of them read the same order
     * data and offers.
     */
    private CartController cartManager;
    /**
     * Pixel size of big_margin, read in init before populate because nearly every layout param
     * below uses it.
     */
    private int margin;

    public OrderSelectionsView(final Context context, final OrderHistoryView callback, final Order order, final Product branch, final UserInfo session) {
        super(context);

        this.callback = callback;
        this.order = order;
        this.session = session;
        this.branch = branch;
        // The data source answers the controller's user and location queries straight from this
        // order.
        this.cartManager = new CartController(new OrderDataSource(order), false);

        // Only the offers field is set, so the controller sees the order's own discounts as its
        // offers.
        SearchResults result = new SearchResults();
        result.offers = order.getDiscounts();
        this.cartManager.setResult(result, false);

        // Runs last because populate reads every field assigned above.
        init();
    }

    /**
     * Enables or disables the review button. A positive rating also hides the button, sets the
     * summary's top margin and adds the rating text at the top. For example, rating 4 hides the
     * button and inserts the plural "rated" text for 4 at index 0. A rating of 0 or below changes
     * only the enabled state.
     */
    public void setReviewState(boolean isEnabled, int rating) {
        this.reviewButton.setEnabled(isEnabled);

        if (rating > 0) {
            this.reviewButton.setVisibility(GONE);

            // The params object is changed in place, so the summary keeps its other margins.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.itemsView.getLayoutParams();
            params.topMargin = this.margin;

            addRatingText(rating);
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.order_selections, this);
        setBackgroundColor(Color.WHITE);

        // getDimension returns a float in pixels, and the cast truncates it.
        this.margin = (int) getContext().getResources().getDimension(R.dimen.big_margin);

        populate();
    }

    private void populate() {
        // Both views come from the order_selections layout that init inflated into this view.
        LogoView logo = (LogoView) findViewById(R.id.os_logo);
        ViewGroup content = (ViewGroup) findViewById(R.id.os_content);

        // Load Restaurant Logo
        if (this.order.getCustomer().getBranding() != null) {
            // The logo loads only when the customer has branding, at the home_place_logo size.
            logo.load(this.order.getCustomer().getBranding().getLogoPath(), (int) getResources().getDimension(R.dimen.home_place_logo));
        }

        // Section and detail views are built against an empty container.
        content.removeAllViews();

        Restaurant location = this.order.getCustomer();
        List<UserAccount> items = this.order.getItems();

        // With no accounts, only the logo is shown. itemsView and reviewButton stay unset in that
        // case.
        if (items == null) {
            return;
        }

        UserAccount selectedItem = null;

        // Finds the first account that is marked as current, or whose id equals the session
        // display name. It takes that account out of the list returned by getItems and puts it
        // back at index 0, so [A, B, C] with C matching becomes [C, A, B]. The break means only
        // one account moves.
        for (Iterator<UserAccount> it = items.iterator(); it.hasNext(); ) {
            UserAccount item = it.next();
            if (item.isCurrentUser() || this.session.getDisplayName().equals(item.getId())) {
                selectedItem = item;
                it.remove();
                break;
            }
        }

        if (selectedItem != null ) {
            items.add(0, selectedItem);
        }

        // The count is unchanged by the move, since one element was removed and one added.
        boolean singlePayer = items.size() == 1;

        // Add User Sections
        DeliveryZone user;
        // Running total of inactive quantities over the accounts that get a section. It is later
        // passed to the summary view.
        int usersWithoutPayment = 0;
        for (int i = 0; i < items.size(); i++) {
            final UserAccount item = items.get(i);
            // An account is interactive when it is the order's selected payer.
            boolean isInteractive = item.getId().equals(order.getSelectedItemId());

            // A section is built when the account has inactive items, or when it is the selected
            // payer and the order has a primary payment item.
            if (item.getInactiveQuantity() != 0 || (order.getPrimaryItem() != null && isInteractive)) {
                CouponView couponView = null;
                // Only the account's first order is bound into the coupon view.
                if (item.hasOrders()) {
                    Order3 order = item.getOrders().get(0);
                    couponView = new CouponView(getContext());
                    couponView.bind(order, false, null, false);
                }
                usersWithoutPayment += item.getInactiveQuantity();

                // Load Section
                CartSectionView2 sectionView = new CartSectionView2(getContext());

                // Load Location
                if (this.order.getSource() != null) {
                    // Zone lookup needs a source on the order. It uses the branch when present;
                    // otherwise it uses the first customer product that has a portion for the
                    // source. It stays null when nothing matches.
                    user = null;
                    if (this.branch != null) {
                        user = branch.findPortion(this.order.getSource());
                    } else if (this.order.getCustomer() != null && this.order.getCustomer().getProducts() != null) {
                        for (Product loc : this.order.getCustomer().getProducts()) {
                            user = loc.findPortion(this.order.getSource());
                            if (user != null) {
                                break;
                            }
                        }
                    }
                } else {
                    user = null;
                }

                // Load Payment method
                List<Payment> methods = new ArrayList<>();
                // The account's coupon comes first, then the order's primary payment item, but
                // only for the selected payer.
                if (item.hasCoupon()) {
                    methods.add(item.getCoupon());
                }
                if (item.getId().equals(order.getSelectedItemId()) && order.getPrimaryItem() != null) {
                    methods.add(order.getPrimaryItem());
                }

                // Get Fee
                RangeTable.Range fee;
                // A positive account credit wins and carries no comment. Otherwise the selected
                // payer gets the whole order fee when the fee is not split and is above zero. All
                // other accounts get their own credit, so 0 or below. Example: credit 0, no split,
                // selected payer, fee 3.5 gives Range(0, 3.5, comment).
                if (item.getCredit() > 0) {
                    fee = new RangeTable.Range(0, (float) item.getCredit(), null);
                } else {
                    if (!this.order.hasDeliveryFeeSplit() && item.getId().equals(order.getSelectedItemId()) && this.order.getFee() > 0) {
                        fee = new RangeTable.Range(0, (float) this.order.getFee(), this.order.getComment());
                    } else {
                        fee = new RangeTable.Range(0, (float) item.getCredit(), this.order.getComment());
                    }
                }

                // The reorder listener is attached only when the enable_reorder preference is
                // true, which defaults to false. The delivery-or-pickup flag is true for those two
                // order types.
                sectionView.populate(item, couponView, true, item.getInactiveItems(), cartManager,
                        user, CoreManager.getPreferences().getBoolean("enable_reorder", false) ? getSelectionInterface() : null,
                        true, true, order.getType() == OrderType.DELIVERY || order.getType() == OrderType.PICKUP, -Double.MIN_VALUE, order.getCart(),
                        methods, isInteractive, fee, null);

                // Add Section View
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first section gets a top margin. Each section gets a bottom margin, so
                // consecutive sections are spaced by one margin.
                params.setMargins(0, i == 0 ? this.margin : 0, 0, this.margin);
                content.addView(sectionView, params);
            }
        }

        // Insertion position for the views added from here on. It starts at 0, so these views
        // stack above the user sections already added, in the order they are inserted.
        int index = 0;

        // Review
        boolean reviewOrder = ReviewFlowFactory.canReview(this.order);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);

        // Add Review Button
        if (reviewOrder) {
            // The review button exists only when the order can be reviewed.
            this.reviewButton = createActionButton(getResources().getString(R.string.review_orderHistory_label), R.drawable.star_button_off, R.drawable.star_button_off, true);
            this.reviewButton.setIcons(0, 0, false);
            this.reviewButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    OrderSelectionsView.this.callback.showReviewDialog();
                }
            });

            ViewGroup.LayoutParams reviewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            ((LinearLayout.LayoutParams) reviewParams).setMargins(this.margin, this.margin, this.margin, this.margin);
            // Goes first, and index moves past it so the summary sits below it.
            content.addView(this.reviewButton, index++, reviewParams);
        }
        // Add Rating
        else if (this.order.getDeliveryAddress() != null) {
            // When the order cannot be reviewed, the rating text is taken from the delivery
            // address score. addRatingText inserts at position 0, so index is bumped to keep the
            // summary after it.
            addRatingText(this.order.getDeliveryAddress().getScore());
            index = index + 1;
        }


        // Add Orders
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Under the review button the top margin is 0, because the button already has a bottom
        // margin.
        params.setMargins(margin, reviewOrder ? 0 : margin, margin, margin);

        this.itemsView = new OrderSummaryView(getContext());
        // The summary gets the reordered account list, the summed inactive quantity and the shared
        // cart controller.
        this.itemsView.bindOrder(this.order, items, usersWithoutPayment, 0, singlePayer, this.cartManager, location, this.branch, callback);
        content.addView(this.itemsView, index++, params);

        // Add Donation views
        boolean hasDonation = this.order.getItemModifiers() != null;
        hasDonation &= (selectedItem != null && selectedItem.getId().equals(order.getSelectedItemId()));
        if (hasDonation) {
            for (Adjustment item : order.getItemModifiers()) {
                if (item.getType() == Adjustment.AdjustmentType.DONATION_STM) {
                    // Each DONATION_STM modifier adds two or three views, so index advances by the
                    // count addDonationViews returns.
                    index += addDonationViews(content, item, index);
                }
            }
        }

        // Add Delivery Address
        if (this.order.getPaymentMethod() != null) {
            // Add Header
            TextView header = new TextView(getContext());
            header.setTextColor(getResources().getColor(R.color.main_color));
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
            header.setText(getResources().getText(R.string.order_deliveryTo));
            header.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setAllCaps(true);

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin * 2;
            params.bottomMargin = margin;
            params.leftMargin = margin;
            params.rightMargin = margin;
            content.addView(header, index++, params);

            // Add Address
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = margin;
            params.leftMargin = margin;
            params.rightMargin = margin;

            AddressItemView view = new AddressItemView(getContext());

            // The table number is written into that object's notes before binding, so the address
            // view shows it.
            this.order.getPaymentMethod().setNotes(order.getTableNumber());
            view.bind(this.order.getPaymentMethod(), null, false);
            content.addView(view, index++, params);
        }

        // Contact Number
        final List phones = new ArrayList<>();
        // The call button requires a branch with non-null groups.
        final boolean hasPhone = this.branch != null && this.branch.getGroups() != null;
        if (hasPhone) {
            phones.add(this.branch.getFirstGroup());

            LormevoActionButton button = createActionButton(getResources().getString(R.string.order_callUs), R.drawable.h_call_icon, R.drawable.h_call_icon_tap, true);
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    OrderSelectionsView.this.callback.openOrders(phones);
                }
            });

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            params.setMargins(margin, margin, margin, margin);
            content.addView(button, index++, params);
        }

        // An invoice button appears when the order note is non-empty.
        boolean hasInvoice = !TextUtils.isEmpty(this.order.getNote());
        // Invoice URL
        if (hasInvoice) {
            LormevoActionButton button = createActionButton(getResources().getString(R.string.order_invoice), R.drawable.home_view_icon, R.drawable.home_view_icon_tap, true);
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    // Handle invoice links
                    OrderSelectionsView.this.callback.showError(OrderSelectionsView.this.order.getNote());
                }
            });

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            // Top margin is 0 when the call button is above, since that button already has a
            // bottom margin. The same rule applies to the buttons below.
            params.setMargins(margin, hasPhone ? 0 : margin, margin, margin);
            content.addView(button, index++, params);
        }

        // Show delivery invoice
        boolean hasDeliveryInvoice = this.order.getFulfillment() != null && !TextUtils.isEmpty(this.order.getFulfillment().getInvoiceUrl());
        if (hasDeliveryInvoice) {
            LormevoActionButton button = createActionButton(getResources().getString(R.string.order_deliveryInvoice), R.drawable.home_view_icon, R.drawable.home_view_icon_tap, true);
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    OrderSelectionsView.this.callback.showError(OrderSelectionsView.this.order.getFulfillment().getInvoiceUrl());
                }
            });

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            params.setMargins(margin, !hasPhone && !hasInvoice ? margin : 0, margin, margin);
            content.addView(button, index++, params);
        }

        // Directions URL
        boolean hasDirections = this.order.getType() == OrderType.PICKUP;
        if (hasDirections) {
            final Address3 address = branch.getAddress();
            LormevoActionButton button = createActionButton(AddressFormatter.formatWithTemplate(address, AddressFormatter.formatNameAndLine, getContext()), R.drawable.generic_directions_btn_icon, R.drawable.generic_directions_btn_icon_tap, true);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            // Top margin is full only when donations were shown and no call or invoice button
            // precedes this one; otherwise it is 0.
            params.setMargins(margin, hasDonation && !hasPhone && !hasInvoice && !hasDeliveryInvoice ? margin : 0, margin, margin);

            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    // Tapping hands the branch address to callback.openOrder.
                    OrderSelectionsView.this.callback.openOrder(address);
                }
            });
            content.addView(button, index++, params);
        }

        // For cancelled orders, the inflated reason block is inserted at position 0, above the
        // rating text and everything else.
        if (this.order.getOrderStatus() == Order.OrderStatus.CANCEL) {
            // Add Reason
            View view = LayoutInflater.from(getContext()).inflate(R.layout.cancellation_reason, null);
            TextView reason = (TextView) view.findViewById(R.id.cr_cancellation_reason);
            // The reason text comes from getCurrency and is hidden when that value is empty.
            if (!TextUtils.isEmpty(this.order.getCurrency())) {
                reason.setText(this.order.getCurrency());
            } else {
                reason.setVisibility(GONE);
            }

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            params.leftMargin = margin;
            params.rightMargin = margin;
            content.addView(view, 0, params);
        }
    }

    /**
     * Shared builder for the screen's action buttons. The fourth argument is passed to
     * setBordered. Horizontal padding matches the margin, with none vertically.
     */
    private LormevoActionButton createActionButton(String text, int drawableId, int drawableClickedId, boolean allowTextWrap) {
        LormevoActionButton button = new LormevoActionButton(getContext());
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        button.setIcons(drawableId, drawableClickedId);
        button.setBordered(allowTextWrap);
        button.setTextColor(getResources().getColorStateList(R.color.black_white_selector));
        button.setCustomText(text);
        button.setPadding(margin, 0, margin, 0);
        return button;
    }

    /**
     * Inserts a centered line at position 0 of the content container. The plural form is chosen by
     * rating, and the rating is also the formatted number.
     */
    private void addRatingText(int rating) {
        // Set Rating Description
        TextView reviewText = new TextView(getContext());
        reviewText.setTextColor(getResources().getColor(R.color.text_black));
        reviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        reviewText.setText(getResources().getQuantityString(R.plurals.review_orderHistory_ratedDescription, rating, String.valueOf(rating)));
        reviewText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        reviewText.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(this.margin, this.margin, this.margin, this.margin);
        ((ViewGroup) findViewById(R.id.os_content)).addView(reviewText, 0, params);
    }

    /**
     * Returns how many views it inserted, so the caller can advance its index. That is 2 for the
     * header and text, or 3 when the link button is added.
     */
    private int addDonationViews(ViewGroup content, Adjustment item, int index) {
        // Add Header
        TextView header = new TextView(getContext());
        header.setTextColor(getResources().getColor(R.color.main_color));
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        header.setText(getResources().getText(R.string.order_donationTitle));
        header.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setAllCaps(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin * 2;
        params.bottomMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        content.addView(header, index++, params);

        // Add Donation Text
        TextView donation = new TextView(getContext());
        donation.setTextColor(getResources().getColor(R.color.text_black));
        donation.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium_small));
        // A percentage of 0 shows the adjusted amount. Otherwise the text needs a schedule and
        // uses the plural donation count with the amount. With neither, the text view stays empty.
        if (item.getType() == Adjustment.AdjustmentType.DONATION_STM) {
            if (item.getPercentage() == 0) {
                donation.setText(getResources().getString(R.string.order_donationAdjusted, PriceFormatter.getInstance().formatPlainPrice(item.getAmount(), this.order.getCustomer().getLocation())));
            } else if (this.order.getSchedule() != null) {
                donation.setText(getResources().getQuantityString(R.plurals.order_donation, this.order.getSchedule().getDonationCount(), PriceFormatter.getInstance().formatPlainPrice(item.getAmount(), this.order.getCustomer().getLocation()), String.valueOf(this.order.getSchedule().getDonationCount())));
            }
        }
        donation.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        content.addView(donation, index++, params);

        // A view event with the order id is tracked each time a donation block is built.
        Analytics.getInstance().track(
                AnalyticsEvent.STM_HISTORY_VIEW_DONATION,
                EventCategory.CUSTOM,
                new EventParams().put("Order Id", String.valueOf(this.order.getId()))
        );

        // Add link
        if (item.getPercentage() != 0 && this.order.getSchedule() != null && !TextUtils.isEmpty(this.order.getSchedule().getDonationUrl())) {

            LormevoActionButton button = createActionButton(getResources().getString(R.string.order_donationLink), R.drawable.checkout_stm, R.drawable.checkout_stm_sel, false);

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            params.bottomMargin = margin;
            params.leftMargin = margin;
            params.rightMargin = margin;

            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    // Opens the schedule's donation URL, then tracks the open event with the order
                    // id.
                    IntentFactory.openUrl(v.getContext(), OrderSelectionsView.this.order.getSchedule().getDonationUrl());
                    Analytics.getInstance().track(
                            AnalyticsEvent.STM_HISTORY_OPEN_LINK,
                            EventCategory.CUSTOM,
                            new EventParams().put("Order Id", String.valueOf(OrderSelectionsView.this.order.getId()))
                    );
                }
            });
            content.addView(button, index++, params);
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Listener given to each section when reordering is enabled. Tapping a line opens a one-entry
     * dialog titled with the app name.
     */
    private DinerSelectionsView.SelectionListener getSelectionInterface() {
        return new DinerSelectionsView.SelectionListener() {
            @Override
            public void onClickSelection(final OrderLine line) {
                final String[] menu = new String[] {  "Reorder this" };

                final ListDialog dialog = new ListDialog(getContext(), getResources().getString(R.string.app_name));
                dialog.setItems(menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entry 0 is the only entry. Lines without a menu item do nothing beyond
                        // closing the dialog.
                        if (which == 0) {
                            dialog.dismiss();
                            if (line.getMenuItem() != null) {
                                // Unless a table of the order's restaurant is open, the restaurant
                                // opens under the dish, so that its "add" has a table to go to.
                                Restaurant open = CoreManager.getInstance().getSession().getPrimaryOrder();
                                // The restaurant screen is launched when the branch exists and
                                // either no primary order is open, it has no current table, or it
                                // belongs to a different restaurant. The reorder call then runs in
                                // every case.
                                if (branch != null && (open == null || open.getCurrentTable() == null
                                        || !open.getRestaurantId().equals(order.getCustomer().getRestaurantId()))) {
                                    // The launched place combines the branch and the order's
                                    // customer, and keeps the branch code.
                                    Branch place = new Branch(branch, order.getCustomer());
                                    place.setCode(branch.getCode());
                                    getContext().startActivity(IntentFactory.createRestaurantIntent(getContext(), place, null, order.getType(), null));
                                }
                                IntentFactory.reorder(getContext(), line);
                            }
                        }
                    }
                });
                dialog.show();
            }
        };
    }

    /**
     * Adapts an order to the request handler the cart controller reads. Users and location come
     * from the order, while menu and name are always null.
     */
    private static class OrderDataSource extends AbstractRequestHandler {
        private final Order order;

        public OrderDataSource (Order order) {
            this.order = order;
        }

        @Override
        public List<UserAccount> getUsers() {
            return order.getItems();
        }

        @Override
        public Restaurant getLocation() {
            return order.getCustomer();
        }

        @Override
        public Order2 getMenu() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }
    }
}
