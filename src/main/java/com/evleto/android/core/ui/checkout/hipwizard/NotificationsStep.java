/*
 * Builds a radio group with SMS and email choices, plus an email field prefilled from the
 * signed-in user. Each change of choice is broadcast at once with CHECKOUT_CHOOSE_NOTIFICATION.
 * The wizard pulls the current choice and the email text on demand, through a request handler that
 * is registered under TAG and removed in destroy.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;

/**
 * Checkout step choosing how the diner is told about the order: by SMS (1) or by email (2), with
 * the email address that may be edited. 0 means nothing is chosen yet. The wizard reads the
 * choice and the email with CHECKOUT_GET_NOTIFICATIONS.
 */
public class NotificationsStep extends WizardStepView implements SignalBus.SignalRequestHandler {

    private static final String TAG = "NotificationsStep";

    private RadioGroup choices;
    private EditText email;

    public NotificationsStep(Context context) {
        this(context, null);
    }

    public NotificationsStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationsStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        choices = new RadioGroup(context);
        // The radio ids double as the method codes, so the checked id is the value that gets
        // reported.
        choices.addView(option(context, 1, R.string.checkout_notifications_sms));
        choices.addView(option(context, 2, R.string.checkout_notifications_email));
        choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Sends getSelection rather than checkedId, so a cleared group goes out as 0, not
                // -1.
                getSandBox().getSignalBus().trigger(EventType.CHECKOUT_CHOOSE_NOTIFICATION, getSelection());
            }
        });
        content.addView(choices);
        email = new EditText(context);
        UserInfo user = getSandBox().getUser();
        if (user != null) {
            email.setText(user.getEmail());
        }
        content.addView(email);
        addView(content);

        // Unregistering first means a newly built step replaces an earlier step's handler instead
        // of adding a second one under the same key.
        getSandBox().getSignalBus().unregisterRequestHandler(EventType.CHECKOUT_GET_NOTIFICATIONS, TAG);
        getSandBox().getSignalBus().registerRequestHandler(EventType.CHECKOUT_GET_NOTIFICATIONS, TAG, this);
    }

    private RadioButton option(Context context, int id, int text) {
        RadioButton button = new RadioButton(context);
        button.setId(id);
        button.setText(text);
        return button;
    }

    private int getSelection() {
        // The group reports -1 when nothing is checked, and max turns that into 0; a checked email
        // option gives 2.
        return Math.max(0, choices.getCheckedRadioButtonId());
    }

    @Override
    public void onSignalRequested(EventType type, SignalBus.SignalListener subscriber) {
        // Replies with two values in this order: the method code, then the email text exactly as
        // typed, even if it is empty.
        subscriber.onSignalTriggered(type, getSelection(), email.getText().toString());
    }

    @Override
    public boolean handlesNext() {
        return false;
    }

    @Override
    public void destroy() {
        super.destroy();
        getSandBox().getSignalBus().unregisterRequestHandler(EventType.CHECKOUT_GET_NOTIFICATIONS, TAG);
    }
}
