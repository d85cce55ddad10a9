/*
 * Shows two tip amounts from the checkout provider and lets the user choose between them in a
 * wizard step. Both buttons answer through a single CHECKOUT_CHOOSE_INCLUDE_BALANCE signal
 * carrying true or false. The provider is requested once in the constructor and read again each
 * time the step is displayed.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class IncludeBalanceStep extends WizardStepView {

    /**
     * Set by the GET_CHECKOUT_PROVIDER reply in the constructor. onDisplay reads it with no null
     * check, so the reply must have come before the step is shown.
     */
    private CheckoutConfigurationProvider checkoutConfigurationProvider;
    private TextView txFullAmount;
    private TextView txOwnAmount;
    private LoadingButton btnOwnAmount;
    private TextView txOwnAmountText;
    /**
     * Gets the light font while the other texts get the regular one.
     */
    private TextView txOwnDeliveryFeeText;

    public IncludeBalanceStep(Context context) {
        this(context, null);
    }

    public IncludeBalanceStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IncludeBalanceStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.ckt_include_balance, this);

        txFullAmount = (TextView) findViewById(R.id.cib_full_amount);
        txOwnAmount = (TextView) findViewById(R.id.cib_own_amount);
        btnOwnAmount = (LoadingButton) findViewById(R.id.cib_own_balance);
        txOwnAmountText = (TextView) findViewById(R.id.cib_own_balance_text);
        txOwnDeliveryFeeText = (TextView) findViewById(R.id.cib_own_delivery_fee);

        LoadingButton btnIncludeBalance = (LoadingButton) findViewById(R.id.cib_include_balance);
        btnOwnAmount = (LoadingButton) findViewById(R.id.cib_own_balance);

        // The include-balance button sends true.
        btnIncludeBalance.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                getSandBox().getSignalBus().trigger(EventType.CHECKOUT_CHOOSE_INCLUDE_BALANCE, true);
            }
        });

        // The own-amount button sends false on the same event, so listeners tell the two choices
        // apart only by the flag.
        btnOwnAmount.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                getSandBox().getSignalBus().trigger(EventType.CHECKOUT_CHOOSE_INCLUDE_BALANCE, false);
            }
        });

        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType event, Object... args) {
                checkoutConfigurationProvider = (CheckoutConfigurationProvider) args[0];
            }
        });

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR,
                (TextView) findViewById(R.id.cib_title),
                btnIncludeBalance.getTextView(),
                btnOwnAmount.getTextView(),
                txFullAmount,
                txOwnAmount, txOwnAmountText);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, txOwnDeliveryFeeText);
    }

    @Override
    public void onDisplay() {
        super.onDisplay();

        // getTipAmount(false) gives the full amount and getTipAmount(true) gives the own amount.
        // Both are formatted as plain prices with a null second argument.
        double fullAmount = checkoutConfigurationProvider.getTipAmount(false);
        txFullAmount.setText(PriceFormatter.getInstance().formatPlainPrice(fullAmount, null));

        double ownAmount = checkoutConfigurationProvider.getTipAmount(true);
        txOwnAmount.setText(PriceFormatter.getInstance().formatPlainPrice(ownAmount, null));

        // Once an order is placed, the own-amount button loses its text and is sized to wrap its
        // content, and its container is shown. Nothing here undoes this if the flag later reads
        // false.
        if(checkoutConfigurationProvider.isOrderPlaced()){
            btnOwnAmount.setText("");
            findViewById(R.id.cib_own_container).setVisibility(VISIBLE);
            btnOwnAmount.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        }
    }
}
