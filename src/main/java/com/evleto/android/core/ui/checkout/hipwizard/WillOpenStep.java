/*
 * Wizard step that wraps a WillOpenView and fills it from a CheckoutConfigurationProvider obtained
 * over the sandbox signal bus. The provider is requested in the constructor. onDisplay then reads
 * the countdown, the chosen time, the cart and the pickup state from it. The view reports a picked
 * time back through the ScheduleListener methods, which store it in the provider and fire
 * WILLOPEN_TIME_CHOOSED. handlesNext, onDisplay and the listener methods all dereference the
 * provider, so they need the signal to have answered first.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;

import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.WillOpenView;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;

import java.util.List;

import bolts.Task;

/**
 * Checkout step shown while the restaurant is closed: the countdown to opening and the choice of
 * a later ordering time.
 */
public class WillOpenStep extends WizardStepView implements WillOpenView.ScheduleListener {

    /**
     * Set only by the GET_CHECKOUT_PROVIDER answer and null until then.
     */
    private CheckoutConfigurationProvider checkoutConfigurationProvider;
    private WillOpenView willOpenView;

    public WillOpenStep(Context context) {
        this(context, null);
    }

    public WillOpenStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WillOpenStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        willOpenView = new WillOpenView(context);
        addView(willOpenView);
        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType signalType, Object... data) {
                // Only the first argument of the signal is read; it must be a
                // CheckoutConfigurationProvider or the cast throws.
                checkoutConfigurationProvider = (CheckoutConfigurationProvider) data[0];
            }
        });
    }

    /**
     * The step holds the wizard until a time is chosen.
     */
    @Override
    public boolean handlesNext() {
        return !checkoutConfigurationProvider.isTimeChosen();
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        Restaurant restaurant = getSandBox().getPrimaryOrder();
        // Without a cart, no delivery address is passed and express is false; delivery is shown as
        // the opposite of pickup.
        willOpenView.show(checkoutConfigurationProvider.getOpeningCountdown(), checkoutConfigurationProvider.isTimeChosen(),
                checkoutConfigurationProvider.getOrderingTime(), this, checkoutConfigurationProvider.getActivity(),
                restaurant, checkoutConfigurationProvider.getProduct(), checkoutConfigurationProvider.getCurrentCart() != null ? checkoutConfigurationProvider.getCurrentCart().getDeliveryAddress() : null,
                !checkoutConfigurationProvider.isPickup(), checkoutConfigurationProvider.getCurrentCart() != null && checkoutConfigurationProvider.getCurrentCart().isExpress());
    }

    @Override
    public void setOrderingTime(TimeSlot ordering, DeliveryZone deliveryZone) {
        // The time is stored before the event fires, so listeners that read the provider on
        // WILLOPEN_TIME_CHOOSED find the new time.
        checkoutConfigurationProvider.setOrderingTime(ordering);
        getSandBox().getSignalBus().fire(EventType.WILLOPEN_TIME_CHOOSED);
    }

    @Override
    public Task<List<Measurement>> getLocationCapacity(Restaurant restaurant, Product productId) {
        return checkoutConfigurationProvider.getLocationCapacity();
    }
}
