/*
 * Shows an email field and a submit button in a scroll view, and checks the entry before passing
 * it on. A debounced button tap and the keyboard's Done action both call submitEmail. It either
 * sets an error on the field or hides the keyboard and notifies the listener given to setEmail.
 * showLoading and hideLoading disable and re-enable the button while a spinner runs in its text.
 */
package com.evleto.android.core.ui.home.limited;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.HipEditText;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class AddEmailView extends ScrollView implements LoadingController {

    private HipEditText emailField;
    private CustomButton submitButton;
    private ImageView image;
    private OnEmailSubmitListener listener;

    private boolean loading = false;

    public interface OnEmailSubmitListener {
        void onEmailSubmitted(String email);
    }

    /**
     * There is no Context-only constructor, so code creating this view directly must pass an
     * AttributeSet, which may be null.
     */
    public AddEmailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddEmailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.add_email_view, this);

        submitButton = (CustomButton) findViewById(R.id.aev_submit);
        emailField = (HipEditText) findViewById(R.id.aev_email);
        image = (ImageView) findViewById(R.id.aev_image);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.aev_subtitle));
        submitButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));

        // Button taps go through DebouncedClickListener, whose doOnClick runs the same submit path
        // as the keyboard Done action.
        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                submitEmail();
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits and is consumed; any other action returns false so
                // the field keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEmail();
                    return true;
                }
                return false;
            }
        });
    }

    public void showKeyboard() {
        CoreUtils.showKeyboardOnFocus(emailField);
    }

    @Override
    public void showLoading() {
        // Disabling the button stops taps on it, but the keyboard Done action still reaches
        // submitEmail, which does not check the loading state.
        submitButton.setEnabled(false);
        TextLoadingHelper.INSTANCE.startLoading(submitButton, true, true, true, true, null);
        loading = true;
    }

    @Override
    public void hideLoading(Runnable onHideAnimCompleteCallback) {
        submitButton.setEnabled(true);
        TextLoadingHelper.INSTANCE.stopLoading(submitButton);
        loading = false;
    }

    /**
     * Prefills the field and replaces any earlier listener. Until this is called, a valid entry
     * passes the checks but reaches no listener.
     */
    public void setEmail(String email, OnEmailSubmitListener callback) {
        emailField.setText(email);
        listener = callback;
    }

    private void submitEmail() {
        String email = emailField.getText().toString();
        // Checks run in order. An empty field gets the required-field error. A non-empty value
        // such as "a@b" passes this check but fails the pattern below, which needs a dotted
        // domain. The text is not trimmed, so leading or trailing spaces also fail the pattern.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getResources().getString(R.string.error_requiredField));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getResources().getString(R.string.accounts_signup_invalidEmail));
        } else {
            // The keyboard is hidden only for a valid entry; after an error it stays open so the
            // text can be corrected.
            CoreUtils.hideKeyboard(emailField);
            if (listener != null) {
                listener.onEmailSubmitted(email);
            }
        }
    }

}
