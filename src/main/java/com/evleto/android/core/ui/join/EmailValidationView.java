/*
 * Step-flow page that starts an email-validation walker as soon as it is built and reports the
 * step as done when a VALIDATION_FINISH signal arrives. Construction registers this view on the
 * session config under a key that is the class's simple name, shared by every instance, after
 * removing whatever was registered under that key. On the signal the view unregisters and calls
 * the done callback. A static weak reference records the latest registrant, so detaching only
 * unregisters that one.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.EmailValidationWalker;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.stepflow.StepFlowPage;

import java.lang.ref.WeakReference;

public class EmailValidationView extends StepFlowPage implements SignalBus.SignalListener {

    private Completable doneCallback;
    private EmailValidationWalker validationWalker;
    /**
     * Latest instance to register; weak so the static field does not keep a detached view alive.
     */
    private static WeakReference<EmailValidationView> subscribedInstance;

    public EmailValidationView(Context context) {
        this(context, null, 0);
    }

    public EmailValidationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(Color.WHITE);

        Bundle params = new Bundle();
        params.putBoolean("login_warn", true);
        // The walker id is derived from this instance's hash code, and next() starts the walker
        // here in the constructor.
        validationWalker = new EmailValidationWalker(this, String.valueOf(hashCode()), params);
        validationWalker.next();

        getSandBox().getConfig().unsubscribe(EventType.VALIDATION_FINISH, EmailValidationView.class.getSimpleName());
        getSandBox().getConfig().subscribe(EventType.VALIDATION_FINISH, EmailValidationView.class.getSimpleName(), this);
        subscribedInstance = new WeakReference<>(this);
    }

    @Override
    public void setDoneInterface(Completable doneCallback) {
        this.doneCallback = doneCallback;
    }

    @Override
    public void onSignalTriggered(EventType signal, Object... params) {
        switch (signal) {
            case VALIDATION_FINISH:
                // Unregisters before notifying; if no done callback has been set yet, the signal
                // is consumed and nothing is notified.
                getSandBox().getConfig().unsubscribe(EventType.VALIDATION_FINISH, EmailValidationView.class.getSimpleName());
                if (doneCallback != null) {
                    doneCallback.done();
                }
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Also removes the listener on detach; because the key is shared by every instance, this
        // only happens while this instance is still the one that holds it.
        if (subscribedInstance != null && subscribedInstance.get() == this) {
            getSandBox().getConfig().unsubscribe(EventType.VALIDATION_FINISH, EmailValidationView.class.getSimpleName());
            subscribedInstance = null;
        }
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }
}
