/*
 * Rebuilds a CartSummaryView from the checkout provider every time the step is shown: first the
 * rows, then a total worked out from the same provider values. The provider arrives through a
 * GET_CHECKOUT_PROVIDER request made in the constructor. onDisplay uses it without a null check,
 * so it must have been delivered before the step is first displayed. Closing the donation screen
 * runs onDisplay again, so the rows reflect the latest donation.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.cart.CartSummaryView;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.sharethemeal.donation.DonationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkout step summing up the order before it is placed: the address or pickup, the room, the
 * lines' prices, packaging, the diner's coupons, delivery fee, the hotel's surcharge and donation, and the amount to pay. Where ShareTheMeal is
 * on, its button opens the donation screen (DonationFragment), which the provider listens to.
 */
public class SummaryStep extends WizardStepView {

    private CheckoutConfigurationProvider checkoutConfigurationProvider;
    private CartSummaryView summary;

    public SummaryStep(Context context) {
        this(context, null);
    }

    public SummaryStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SummaryStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        summary = new CartSummaryView(context);
        addView(summary);
        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType signalType, Object... data) {
                checkoutConfigurationProvider = (CheckoutConfigurationProvider) data[0];
            }
        });
    }

    @Override
    public boolean handlesNext() {
        return false;
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        // Clearing first keeps a repeated onDisplay, such as the one after the donation screen
        // closes, from stacking a second set of rows.
        summary.removeAllViews();
        List<CartSummaryView.SummaryRow> rows = new ArrayList<>();
        // The address row needs both the current cart and its inner cart to be present.
        if (checkoutConfigurationProvider.getCurrentCart() != null && checkoutConfigurationProvider.getCurrentCart().getCart() != null) {
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.checkout_summary_address),
                    checkoutConfigurationProvider.getCurrentCart().getCart().getStreet()));
        }
        // Any non-null room number, even an empty one, gets a row.
        if (checkoutConfigurationProvider.getRoomNo() != null) {
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.checkout_summary_room),
                    checkoutConfigurationProvider.getRoomNo()));
        }
        double lines = 0;
        double coupons = 0;
        if (checkoutConfigurationProvider.getOrder() != null) {
            // The subtotal is the provider's amount minus packaging; for example, 25 and 2 give a
            // subtotal row of 23.
            lines = checkoutConfigurationProvider.getTipAmount(false) - checkoutConfigurationProvider.getPackFee(false);
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.cart_subtotal), lines));
            // Packaging gets its own row only when positive, so the subtotal plus this row adds
            // back up to the provider's amount.
            if (CoreUtils.isPositiveAmount(checkoutConfigurationProvider.getPackFee(false))) {
                rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.cart_packagingFee),
                        checkoutConfigurationProvider.getPackFee(false)));
            }
            // The diner's coupons, taken off as the cart's totals take them off; the sent lines' price stays before them.
            List<Order3> orders = checkoutConfigurationProvider.getOrder().getPrimarySeat().getOrders();
            if (orders != null) {
                for (Order3 coupon : orders) {
                    // Coupons with nothing payable are skipped. A coupon of 5 adds a row of -5 and
                    // adds 5 to coupons.
                    if (coupon.getPayableAmount() > 0d) {
                        rows.add(new CartSummaryView.SummaryRow(coupon.getBooking().getName(), -coupon.getPayableAmount()));
                        coupons += coupon.getPayableAmount();
                    }
                }
            }
        }
        // Without a current cart the fee is 0, and no fee row is shown.
        double deliveryFee = checkoutConfigurationProvider.getCurrentCart() != null ? checkoutConfigurationProvider.getCurrentCart().getDeliveryFee() : 0;
        if (deliveryFee > 0) {
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.cart_deliveryFee), deliveryFee));
        }
        double surcharge = checkoutConfigurationProvider.getHotelSurcharge();
        if (surcharge > 0) {
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.checkout_summary_surcharge), surcharge));
        }
        // The donation row needs an amount above 0. The button below needs only donations to be
        // enabled, so it can appear with no row.
        if (checkoutConfigurationProvider.getDonationAmount() > 0) {
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.order_donationTitle), checkoutConfigurationProvider.getDonationAmount()));
        }
        if (checkoutConfigurationProvider.isDonationEnabled()) {
            rows.add(new CartSummaryView.SummaryRow(donationButton()));
        }
        summary.addRows(rows);
        // The total starts from the full provider amount, so packaging counts once. For example:
        // 25 - 5 coupons + 3 delivery + 0 surcharge + 1 donation = 24. Without an order, coupons
        // stay 0, but getTipAmount(false) is still added.
        summary.addTotal(checkoutConfigurationProvider.getTipAmount(false) - coupons + deliveryFee + surcharge + checkoutConfigurationProvider.getDonationAmount(), null, true, false);
    }

    /**
     * Adds a donation, or changes the one chosen, on the donation screen; the summary is shown
     * again when that screen closes.
     */
    private View donationButton() {
        TextView button = new TextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(getResources().getDimensionPixelSize(R.dimen.button_size));
        button.setBackgroundResource(R.drawable.btn_green_dark_green);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkout_stm, 0, 0, 0);
        // The label shows the current donation, formatted in the current restaurant's currency,
        // when there is one; otherwise it offers to add one.
        button.setText(checkoutConfigurationProvider.getDonationAmount() > 0
                ? getContext().getString(R.string.checkout_donation_edit, PriceFormatter.getInstance().formatPlainPrice(
                        checkoutConfigurationProvider.getDonationAmount(), getSandBox().getCurrentRestaurant().getCurrency()))
                : getContext().getString(R.string.checkout_donation_add));
        // Tracked each time the button is built, which is every onDisplay while donations are
        // enabled.
        Analytics.getInstance().track(AnalyticsEvent.STM_VIEW_DONATION_BUTTON);
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                Analytics.getInstance().track(AnalyticsEvent.STM_TAP_DONATION_BUTTON);
                // The provider's activity must be a FragmentActivity, or this cast throws
                // ClassCastException.
                final FragmentManager fragments = ((FragmentActivity) checkoutConfigurationProvider.getActivity()).getSupportFragmentManager();
                // The listener waits for an empty back stack, removes itself so it fires only
                // once, then rebuilds the summary. If the stack already held entries before the
                // donation screen opened, it waits until all of them are gone.
                fragments.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (fragments.getBackStackEntryCount() == 0) {
                            fragments.removeOnBackStackChangedListener(this);
                            onDisplay();
                        }
                    }
                });
                // The donation screen goes into the activity's root content view, with the
                // provider as its listener.
                DonationFragment.Builder.getInstance().setTag("donation").setListener(checkoutConfigurationProvider).create()
                        .into(fragments, android.R.id.content);
            }
        });
        return button;
    }
}
