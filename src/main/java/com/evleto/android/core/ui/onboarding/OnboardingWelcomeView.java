/*
 * Welcome page of a step flow: a continue button, plus a login link whose role depends on the
 * login state. bindProfile makes the link either open a StandaloneLoginDialog or ask to confirm
 * logout. authDialog tracks that dialog: it is set when the dialog is shown, cleared when login
 * completes or the dialog closes, and canProceed closes it while it is open. Results go to the
 * OnboardingWelcomeListener; it is null-checked everywhere except on logout.
 */
package com.evleto.android.core.ui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.checkout.hipwizard.auth.StandaloneLoginDialog;
import com.evleto.android.core.ui.splash.HandView;
import com.evleto.android.core.ui.splash.PhoneView;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class OnboardingWelcomeView extends StepFlowPage {

    private TextView loginButton;

    /**
     * Non-null only from showAuthDialog until its done or close callback runs.
     */
    private StandaloneLoginDialog authDialog;

    private OnboardingWelcomeListener listener;

    public OnboardingWelcomeView(Context context) {
        this(context, null, 0);
    }

    public OnboardingWelcomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.onboarding_welcome_step, this);
        loginButton = findViewById(R.id.ows_login);
        Dimens.INSTANCE.underline(loginButton);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.ows_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.ows_subtitle), loginButton);
        ((HandView) findViewById(R.id.ows_hand)).setPhoneView(new PhoneView(context));
        findViewById(R.id.ows_continue).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The continue button does nothing until a listener is set.
                if (listener != null) {
                    listener.onProceed();
                }
            }
        });
    }

    public void setOnboardingWelcomeInterface(OnboardingWelcomeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canProceed() {
        // Returns true only while a login dialog is open, closing that dialog as a side effect;
        // otherwise it returns false.
        if (authDialog != null) {
            authDialog.close();
            return true;
        } else {
            return false;
        }
    }

    public void bindProfile(UserInfo profile) {
        // A null profile is treated as logged out. Each call replaces the link's click listener,
        // so the latest profile decides what the link does.
        if (profile != null && profile.isLoggedIn()) {
            // The profile's company is substituted into the logged-in format string.
            loginButton.setText(String.format(getResources().getString(R.string.onBoardingFlow_welcome_loggedIn), profile.getCompany()));
            loginButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    confirmLogout();
                }
            });
        } else {
            loginButton.setText(R.string.onBoardingFlow_welcome_signIn);
            loginButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    showAuthDialog();
                }
            });
        }
    }

    private void showAuthDialog() {
        // Options handed to the dialog: a custom login message, validation turned on and login
        // shown first.
        Bundle params = new Bundle();
        params.putString("login_message", getResources().getString(R.string.auth_start_title_forOnBoarding));
        params.putBoolean("show_validation", true);
        params.putBoolean("login_first", true);
        authDialog = new StandaloneLoginDialog(getContext(), params);
        authDialog.show(this);
        // On completion, onProceed is reported before the dialog is closed and the field is
        // cleared.
        authDialog.configure(new Completable() {
            @Override
            public void done() {
                if (listener != null) {
                    listener.onProceed();
                }
                authDialog.close();
                authDialog = null;
            }
        }, "");
        // Clearing the field here makes canProceed return false once the dialog has closed.
        authDialog.addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onAuthDismissed();
                }
                authDialog = null;
            }
        });
    }

    private void confirmLogout() {
        new ConfirmDialog(getContext(),
                getContext().getString(R.string.settings_account_logout),
                getContext().getString(R.string.settings_logoutConfirm),
                getContext().getString(R.string.misc_cancel),
                getContext().getString(R.string.settings_account_logout),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Not null-checked, so a listener must be set before logout is confirmed.
                        listener.onLogout();
                    }
                }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        }).show();
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnboardingWelcomeListener {
        void onProceed();
        void onLogout();
        void onAuthDismissed();
    }
}
