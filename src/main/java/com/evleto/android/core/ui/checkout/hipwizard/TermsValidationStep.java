/*
 * Shows one terms checkbox and reports each tick on the signal bus. Whether the step handles next
 * is read from the provider's isAgreed, not from the checkbox.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;

/**
 * Checkout step where the diner accepts the current terms; the wizard may go on once they are
 * accepted.
 */
public class TermsValidationStep extends WizardStepView {

    private CheckoutConfigurationProvider checkoutConfigurationProvider;
    private CheckBox agree;

    public TermsValidationStep(Context context) {
        this(context, null);
    }

    public TermsValidationStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TermsValidationStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The provider comes back through GET_CHECKOUT_PROVIDER. handlesNext uses it without a
        // check, so it must be set before the wizard asks.
        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType signalType, Object... data) {
                checkoutConfigurationProvider = (CheckoutConfigurationProvider) data[0];
            }
        });
        agree = new CheckBox(context);
        // The action text takes the link text as its format argument.
        agree.setText(context.getString(R.string.checkout_terms_action, context.getString(R.string.checkout_terms_actionLink)));
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state goes out as CHECKOUT_TOGGLE_FAVORITE. This step never calls
                // setAgreed, so isAgreed changes only if a receiver of that signal updates the
                // provider.
                getSandBox().getSignalBus().trigger(EventType.CHECKOUT_TOGGLE_FAVORITE, isChecked);
                // the footer that goes on comes and goes with the tick
                getSandBox().getSignalBus().trigger(EventType.CHECKOUT_SHOW_FOOTER, isChecked);
            }
        });
        addView(agree);
    }

    /**
     * The footer shows, and the wizard goes on, only once the terms are accepted.
     */
    @Override
    public boolean handlesNext() {
        // Reads the provider on every call, so an agreement already kept there still counts after
        // this view is rebuilt with a fresh, unticked box.
        return checkoutConfigurationProvider.isAgreed();
    }
}
