/*
 * Wizard step hosting an ArrivalView where the user chooses when the order should arrive or be
 * ready. The constructor adds the view and requests the checkout provider by signal. onDisplay
 * binds the picker to the provider's ordering time, the primary order and its product, the current
 * cart's delivery address and a delivery flag that is the inverse of pickup. When a slot is
 * picked, setOrderingTime stores it on the provider, fires ARRIVAL_TIME_CHOOSED and logs the
 * choice with its delivery zone. handlesNext stays true until the provider reports a time chosen.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;

import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.checkout.ArrivalView;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.analytics.AnalyticsLogger;

import java.util.List;

public class ArrivalStep extends WizardStepView implements ArrivalView.ArrivalTimeListener {
	private CheckoutConfigurationProvider checkoutConfigurationProvider;
	private ArrivalView arrivalView;

	public ArrivalStep(Context context) {
		this(context, null);
	}

	public ArrivalStep(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArrivalStep(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		arrivalView = new ArrivalView(context);
		addView(arrivalView);

		getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
			@Override
			public void onSignalTriggered(EventType signalType, Object... data) {
				checkoutConfigurationProvider = (CheckoutConfigurationProvider) data[0];
			}
		});
	}

	@Override
	public boolean handlesNext() {
		// True while no time is chosen, so the step itself handles the next action until a slot
		// has been picked.
		return !checkoutConfigurationProvider.isTimeChosen();
	}

	@Override
	public void onDisplay() {
		super.onDisplay();

		// With no order on the provider the picker is left unbound; a missing cart passes a null
		// delivery address.
		if (checkoutConfigurationProvider.getOrder() != null)
			arrivalView.bindPicker(checkoutConfigurationProvider.getOrderingTime(), this, getSandBox().getPrimaryOrder(), getSandBox().getPrimaryOrder().getSelectedProduct(),
					(checkoutConfigurationProvider.getCurrentCart() != null) ? checkoutConfigurationProvider.getCurrentCart().getDeliveryAddress() : null,
					!checkoutConfigurationProvider.isPickup());
	}

	@Override
	public void setOrderingTime(TimeSlot timeSlot, DeliveryZone deliveryZone) {
		checkoutConfigurationProvider.setOrderingTime(timeSlot);
		getSandBox().getSignalBus().fire(EventType.ARRIVAL_TIME_CHOOSED);
		AnalyticsLogger.trackOrderingTime(timeSlot, deliveryZone);
	}

	@Override
	public Task<List<Measurement>> getLocationCapacity(Restaurant restaurant, Product order) {
		return checkoutConfigurationProvider.getLocationCapacity();
	}

}
