/*
 * A BaseDialog built from the enter_email layout and titled with the settings_noEmail string,
 * which asks for an email address and reports the result to an EmailEntryListener. Cancel calls
 * onCancelled and then hides the dialog. OK runs validateEmail, which calls onEmailSubmitted on
 * success and hides the dialog; on failure it shows an error on the field and the dialog stays
 * open. notifyDismiss also reports a cancellation.
 */
package com.evleto.android.core.ui.settings.confirmationmethod;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.container.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.regex.Pattern;

/**
 * Dialog which requests that the user enters their email address
 */
public class EmailEntryDialog extends BaseDialog {

    private EmailEntryListener listener;
    private EditText emailInput;
    private View cancelButton;
    private View okButton;

    public EmailEntryDialog(Context context, EmailEntryListener listener, String startingText) {
        super(context, R.layout.enter_email, context.getString(R.string.settings_noEmail));
        this.listener = listener;

        cancelButton = findContainerView(R.id.ee_cancel);
        okButton = findContainerView(R.id.ee_ok);
        emailInput = (EditText) findContainerView(R.id.ee_email);
        emailInput.setText(startingText);

        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The listener is notified before the dialog hides.
                EmailEntryDialog.this.listener.onCancelled();
                hide();
            }
        });

        okButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // validateEmail notifies the listener as a side effect, so the dialog hides only
                // after a valid address has already been passed on.
                if(validateEmail()) {
                    hide();
                }
            }
        });
    }

    @Override
    protected void notifyDismiss() {
        // Turns BaseDialog's dismiss notification into a cancellation, so a dialog dismissed this
        // way reports onCancelled the same as the cancel button.
        listener.onCancelled();
    }

    private boolean validateEmail() {
        Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
        // Needs the whole text to match the platform email pattern, and non-empty text.
        boolean valid = EMAIL_ADDRESS.matcher(emailInput.getText()).matches() && !TextUtils.isEmpty(emailInput.getText());
        if (valid) {
            listener.onEmailSubmitted(emailInput.getText().toString());
        } else {
            // setError marks the field with the message; returning false keeps the dialog open so
            // the user can correct the input.
            emailInput.setError(getContext().getString(R.string.accounts_signup_invalidEmail));
        }
        return valid;
    }
}
