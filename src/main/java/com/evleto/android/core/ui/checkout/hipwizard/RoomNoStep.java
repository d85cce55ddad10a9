/*
 * Wraps a RoomNumberView and answers CHECKOUT_GET_ROOM_NO requests with whatever that view
 * returns. The handler is registered under TAG for as long as the step exists.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;

import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.RoomNumberView;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;

/**
 * Checkout step asking for the hotel room number; the wizard reads it with CHECKOUT_GET_ROOM_NO.
 */
public class RoomNoStep extends WizardStepView implements SignalBus.SignalRequestHandler {

    private static final String TAG = "RoomNoStep";

    private RoomNumberView roomNumberView;

    public RoomNoStep(Context context) {
        this(context, null);
    }

    public RoomNoStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomNoStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        roomNumberView = new RoomNumberView(context);
        addView(roomNumberView);
        // Dropping any handler under the same key first keeps exactly one RoomNoStep answering.
        getSandBox().getSignalBus().unregisterRequestHandler(EventType.CHECKOUT_GET_ROOM_NO, TAG);
        getSandBox().getSignalBus().registerRequestHandler(EventType.CHECKOUT_GET_ROOM_NO, TAG, this);
    }

    @Override
    public void onSignalRequested(EventType type, SignalBus.SignalListener subscriber) {
        // Passes getRoomNo on unchanged; no check is made on it here.
        subscriber.onSignalTriggered(type, roomNumberView.getRoomNo());
    }

    @Override
    public boolean handlesNext() {
        return false;
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        // Focus goes to the input every time the step is shown, not only the first time.
        roomNumberView.focusInput();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unregisters so the wizard cannot read from a destroyed view.
        getSandBox().getSignalBus().unregisterRequestHandler(EventType.CHECKOUT_GET_ROOM_NO, TAG);
    }
}
