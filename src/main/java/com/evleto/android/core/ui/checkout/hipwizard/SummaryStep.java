package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.cart.CartSummaryView;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkout step summing up the order before it is placed: the address or pickup, the room and the
 * amount to pay.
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
        summary.removeAllViews();
        List<CartSummaryView.SummaryRow> rows = new ArrayList<>();
        if (checkoutConfigurationProvider.getCurrentCart() != null && checkoutConfigurationProvider.getCurrentCart().getCart() != null) {
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.checkout_summary_address),
                    checkoutConfigurationProvider.getCurrentCart().getCart().getStreet()));
        }
        if (checkoutConfigurationProvider.getRoomNo() != null) {
            rows.add(new CartSummaryView.SummaryRow(getContext().getString(R.string.checkout_summary_room),
                    checkoutConfigurationProvider.getRoomNo()));
        }
        summary.addRows(rows);
        summary.addTotal(checkoutConfigurationProvider.getTipAmount(false), null, true, false);
    }
}
