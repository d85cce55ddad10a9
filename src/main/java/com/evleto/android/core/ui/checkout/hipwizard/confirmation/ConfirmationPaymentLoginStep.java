/*
 * Adapts the shared payment login step to the confirmation wizard. Step results go out on the
 * confirmation wizard's signal. The flow is closed or reset depending on a one-shot storage flag,
 * and login and sign-up are reported under confirmation-specific analytics events.
 */
package com.evleto.android.core.ui.checkout.hipwizard.confirmation;

import android.content.Context;
import android.util.AttributeSet;

import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.checkout.hipwizard.PaymentLoginStep;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;

/**
 * PaymentsLoginStep implementation for Confirmation flow.
 */
public class ConfirmationPaymentLoginStep
        extends PaymentLoginStep {

    public ConfirmationPaymentLoginStep(Context context) {
        this(context, null, 0);
    }

    public ConfirmationPaymentLoginStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes the step result unchanged to the confirmation wizard's navigation signal.
     */
    @Override
    protected void wizardNavigate(StepResult stepResult) {
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CONFIRMATION, stepResult);
    }

    @Override
    protected void resetFlow() {
        // Close the confirm flow if the user logged in with selections, otherwise reset it
        boolean redirect = (boolean) getSandBox().getStorage().get("UserLoggedInWithSelections");
        // The flag is removed right after it is read, so it governs this reset only. The read just
        // above unboxes it, so the key must hold a Boolean when this runs.
        getSandBox().getStorage().remove("UserLoggedInWithSelections");
        if (redirect) {
            getSandBox().getSignalBus().fire(EventType.CLOSE_CONFIRM_FLOW);
        } else {
            getSandBox().getSignalBus().fire(EventType.RESET_CONFIRM_FLOW);
        }
    }

    @Override
    protected void trackLogin() {
        Analytics.getInstance().track(AnalyticsEvent.CONFIRM_AUTHENTICATION_LOGIN);
    }

    @Override
    protected void trackSignUp() {
        Analytics.getInstance().track(AnalyticsEvent.CONFIRM_AUTHENTICATION_SIGNUP);

    }
}
