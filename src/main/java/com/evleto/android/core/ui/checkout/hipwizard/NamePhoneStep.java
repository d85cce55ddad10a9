/*
 * Hosts a ProfileInfoWalker in an inner container and lets it drive the name, phone and code
 * screens, seeded with the signed-in user's data when there is one. The step hands itself to the
 * walker as its Completable, and done then reports success to the wizard with
 * WIZARD_NAVIGATE_CHECKOUT. While the step is alive, it listens for CHANGE_PHONE_NUMBER and passes
 * it to the walker's changeNumber.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.ProfileInfoWalker;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.lormevo.android.widgets.Completable;

/**
 * Checkout step for the diner's name and phone, with the phone validated by an SMS code; the
 * steps run in a {@link ProfileInfoWalker}.
 */
public class NamePhoneStep extends WizardStepView implements Completable, SignalBus.SignalListener {

    private ProfileInfoWalker walker;

    public NamePhoneStep(Context context) {
        this(context, null);
    }

    public NamePhoneStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NamePhoneStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FrameLayout container = new FrameLayout(context);
        addView(container);
        Bundle data = new Bundle();
        UserInfo user = getSandBox().getUser();
        // Without a user the bundle stays empty, and the walker starts with no prefilled values.
        if (user != null) {
            data.putString(ProfileInfoWalker.NAME, user.getFullName());
            data.putString(ProfileInfoWalker.PHONE, user.getPhone());
            data.putBoolean(ProfileInfoWalker.PHONE_IS_VALIDATED, user.isMarketingOptIn());
        }
        walker = new ProfileInfoWalker(container, data, this);
        // Starts the walker on its first screen as soon as the step is built.
        walker.next();
        // Removing the listener under the class-name key before adding it means only the newest
        // NamePhoneStep receives the signal, never two at once.
        getSandBox().getSignalBus().unsubscribe(EventType.CHANGE_PHONE_NUMBER, NamePhoneStep.class.getSimpleName());
        getSandBox().getSignalBus().subscribe(EventType.CHANGE_PHONE_NUMBER, NamePhoneStep.class.getSimpleName(), this);
    }

    @Override
    public void onSignalTriggered(EventType eventTag, Object... payload) {
        // "Change number" on the code step goes back to the name and phone.
        walker.changeNumber();
    }

    @Override
    public boolean handlesNext() {
        // Both next and back are decided by the walker, not by this view.
        return walker.handlesNext();
    }

    @Override
    public boolean handleBack() {
        return walker.handleBack();
    }

    @Override
    public void done() {
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(true));
    }

    @Override
    public void destroy() {
        super.destroy();
        walker.clearAll();
        // Removal goes by the shared class-name key, so it drops whichever NamePhoneStep listener
        // currently holds that key.
        getSandBox().getSignalBus().unsubscribe(EventType.CHANGE_PHONE_NUMBER, NamePhoneStep.class.getSimpleName());
    }
}
