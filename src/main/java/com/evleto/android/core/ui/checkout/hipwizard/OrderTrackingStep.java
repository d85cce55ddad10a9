/*
 * Shows one checkbox for order-tracking push notifications and answers
 * CHECKOUT_GET_TRACKING_NOTIFICATIONS requests with its current state. The request handler is
 * registered under TAG for as long as the step exists.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;

/**
 * Checkout step asking whether the diner wants push notifications that track the order; the
 * wizard reads the answer with CHECKOUT_GET_TRACKING_NOTIFICATIONS.
 */
public class OrderTrackingStep extends WizardStepView implements SignalBus.SignalRequestHandler {

    private static final String TAG = "OrderTrackingStep";

    private CheckBox push;

    public OrderTrackingStep(Context context) {
        this(context, null);
    }

    public OrderTrackingStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderTrackingStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        push = new CheckBox(context);
        push.setText(R.string.checkout_tracking_push);
        // Ticked from the start, so the answer is true unless the diner unticks it.
        push.setChecked(true);
        addView(push);
        // Unregistering first lets a new step take over the key, rather than leaving an earlier
        // step's handler in place.
        getSandBox().getSignalBus().unregisterRequestHandler(EventType.CHECKOUT_GET_TRACKING_NOTIFICATIONS, TAG);
        getSandBox().getSignalBus().registerRequestHandler(EventType.CHECKOUT_GET_TRACKING_NOTIFICATIONS, TAG, this);
    }

    @Override
    public void onSignalRequested(EventType type, SignalBus.SignalListener subscriber) {
        // The reply carries a single Boolean.
        subscriber.onSignalTriggered(type, push.isChecked());
    }

    @Override
    public boolean handlesNext() {
        return false;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Removes the handler so later requests no longer reach this destroyed view.
        getSandBox().getSignalBus().unregisterRequestHandler(EventType.CHECKOUT_GET_TRACKING_NOTIFICATIONS, TAG);
    }
}
