/*
 * Password entry page for the delete-account flow. It inflates its layout, styles the text, and
 * guards its send button so that an empty field shows a required-field error instead of
 * continuing. The owning flow reads the typed text through getPassword, reports failures through
 * setError, and toggles the button spinner through the LoadingController methods while the check
 * runs.
 */
package com.evleto.android.core.ui.settings.deleteAccount;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.HipEditText;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class PasswordStep extends StepFlowPage implements LoadingController {

    private HipEditText passwordInput;
    private LoadingButton sendButton;
    /**
     * Separate from the input's own error; it shows messages set by the flow, such as a wrong
     * password.
     */
    private TextView errorView;

    public PasswordStep(Context context) {
        this(context, null);
    }

    public PasswordStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.delete_password_step, this);
        passwordInput = (HipEditText) findViewById(R.id.dps_password);
        errorView = (TextView) findViewById(R.id.dps_error);
        sendButton = (LoadingButton) findViewById(R.id.dps_send);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.dps_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.dps_subtitle), errorView);
    }

    @Override
    public void setDoneInterface(final Completable doneInterface) {
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(final View view) {
                // Clears the previous flow error on every press, so a stale message is not left
                // beside a new attempt.
                errorView.setText("");
                // Only emptiness is checked here; whether the password is correct is left to the
                // flow after done is called.
                if (TextUtils.isEmpty(getPassword())) {
                    passwordInput.setError(getResources().getString(R.string.error_requiredField));
                } else {
                    passwordInput.setError(null);
                    doneInterface.done();
                }
            }
        });
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public void setError(String s) {
        errorView.setText(s);
    }

    @Override
    public void showLoading() {
        sendButton.startLoading();
    }

    @Override
    public void hideLoading(Runnable onFinish) {
        // onFinish may be null; when one is given it runs right after the spinner stops.
        sendButton.stopLoading();
        if (onFinish != null) {
            onFinish.run();
        }
    }
}
