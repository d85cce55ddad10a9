/*
 * Wraps an EmailValidationWalker in a wizard step and starts it as soon as the step is built. The
 * caller's Completable runs when the walker calls done or when a VALIDATION_FINISH signal arrives,
 * whichever comes first. destroy removes the bus subscription made in the constructor.
 */
package com.evleto.android.core.ui.checkout.hipwizard.auth;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.EmailValidationWalker;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.lormevo.android.widgets.Completable;

public class StandaloneValidationStep extends WizardStepView implements SignalBus.SignalListener, Completable {

    private EmailValidationWalker walker;
    private Completable doneInterface;

    public StandaloneValidationStep(Context context, Bundle bundle) {
        this(context, null, 0,bundle);
    }

    public StandaloneValidationStep(Context context, AttributeSet attrs, int defStyleAttr,Bundle bundle) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.validation_step, this);
        // The subscription key is the class's simple name, so every instance shares one key.
        // Unsubscribing first clears any registration left under that key before this instance
        // subscribes.
        getSandBox().getSignalBus().unsubscribe(EventType.VALIDATION_FINISH, StandaloneValidationStep.class.getSimpleName());
        getSandBox().getSignalBus().subscribe(EventType.VALIDATION_FINISH, StandaloneValidationStep.class.getSimpleName(), this);
        // The walker is tagged with this instance's hashCode string as its source key, and it is
        // started immediately.
        walker = new EmailValidationWalker((ViewGroup) findViewById(R.id.vs_container), String.valueOf(hashCode()),bundle);
        walker.next();
    }

    @Override
    public void onSignalTriggered(EventType eventType, Object... params) {
        switch (eventType) {
            case VALIDATION_FINISH:
                if (doneInterface != null)
                    doneInterface.done();
                break;
        }
    }

    @Override
    public void destroy() {
        // Removes the shared-key subscription, which also removes whichever instance registered
        // under that key last.
        super.destroy();
        getSandBox().getSignalBus().unsubscribe(EventType.VALIDATION_FINISH, StandaloneValidationStep.class.getSimpleName());
    }

    @Override
    public void done() {
        if (doneInterface != null)
            doneInterface.done();
    }

    public void setDoneInterface(Completable doneInterface) {
        this.doneInterface = doneInterface;
    }
}
