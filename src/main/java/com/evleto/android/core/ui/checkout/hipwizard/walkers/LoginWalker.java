/*
 * Wraps a single email-and-password login step in a StepWalker. The constructor puts the email and
 * a source key into the walker's Bundle. The step fills in the email field in configure, sends the
 * source key with a forgot-password signal, and binds the login button to an
 * EmailLoginClickListener whose LoginResultHandler uses the Activity delivered by an
 * ACTIVITY_PROVIDER signal. configure binds the button, and it is bound again whenever the
 * activity arrives after configure. An update whose config requires login stops the spinner and
 * completes the step, and onFinished notifies the Completable if one was given.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.login.EmailLoginClickListener;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.ui.login.LoginResultHandler;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepView;
import com.lormevo.android.widgets.walker.StepWalker;

public class LoginWalker extends StepWalker {

    public static final String LOGIN_EMAIL = "login_email";
    /**
     * Holds the key passed to the constructor; it is read back only when the forgot-password link
     * is clicked.
     */
    private static final String LOGIN_SOURCE_KEY = "login_source_key";

    private Completable doneInterface;

    public static class LoginWalkerStep extends StepView implements Updatable {

        /**
         * Set later by an ACTIVITY_PROVIDER signal, so it may still be null when configure builds
         * the LoginResultHandler; the login button is bound again once it arrives.
         */
        private Activity activity;
        private TriggerListener loginTriggerListener;
        /**
         * Set only after configure has stored loginTriggerListener, so the ACTIVITY_PROVIDER
         * listener rebinds only once a configured button exists.
         */
        private boolean configured;

        private EditText txEmail;
        private EditText txPassword;
        private CustomButton btnLogin;
        private TextView txForgotPassword;
        private boolean loading;

        public LoginWalkerStep(Context context) {
            this(context, null);
        }

        public LoginWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public LoginWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater.from(context).inflate(R.layout.ckt_login_step, this);
            txEmail = (EditText) findViewById(R.id.cls_email);
            txPassword = (EditText) findViewById(R.id.cls_password);
            btnLogin = (CustomButton) findViewById(R.id.cls_login);
            txForgotPassword = (TextView) findViewById(R.id.cls_forgot_password);

            ((TextView) findViewById(R.id.cls_title)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            txEmail.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            txPassword.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            btnLogin.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            txForgotPassword.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_SEMI_BOLD));
            txForgotPassword.setOnClickListener(new DebouncedClickListener() {

                @Override
                protected void doOnClick(View v) {

                    // The signal's argument is the key given to LoginWalker's constructor, read
                    // from the bundle at click time.
                    CoreManager.getInstance().getSession().getSignalBus().trigger(getForgotPasswordSignalName(),
                        getData().getString(LOGIN_SOURCE_KEY));
                }
            });

            if (CoreManager.getInstance().hasLastAccessedLocation()) {
                txForgotPassword.setVisibility(View.GONE);
            }

            btnLogin.setColors(getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.sp_bg_button_pressed));

            SignalBus.SignalListener signalListener = new SignalBus.SignalListener() {
                @Override
                public void onSignalTriggered(EventType eventName, Object... target) {
                    switch (eventName) {
                        case ACTIVITY_PROVIDER:
                            activity = (Activity) target[0];
                            // If configure has already run, the button was bound with a null or
                            // older activity, so it is rebound to give the LoginResultHandler this
                            // one; otherwise configure will bind it with this activity.
                            if (configured) {
                                bindLoginButton();
                            }
                            break;
                    }
                }
            };

            // The request is made in the constructor, so the listener may fire before configure,
            // and target[0] must be an Activity or the cast fails.
            CoreManager.getInstance().getSession().getSignalBus().requestSignal(EventType.ACTIVITY_PROVIDER, signalListener);
        }

        /**
         * Protected, so a subclass can send a different event for the forgot-password link.
         */
        protected EventType getForgotPasswordSignalName() {
            return EventType.LOGIN_FORGOT_PASSWORD;
        }

        @Override
        public void configure() {
            Bundle data = getData();

            TriggerListener triggerListener = (data != null && data.getBoolean("WithLoadingState"))
                ? new TriggerListener() {

                @Override
                public void beforeTrigger() {
                    showLoading();
                }

                @Override
                public void afterTrigger() {

                }
            }
                : null;

            txEmail.setText(getData().getString(LOGIN_EMAIL));

            // Both fields are set before bindLoginButton, which reads loginTriggerListener, and
            // before the signal listener can see configured as true.
            loginTriggerListener = triggerListener;
            configured = true;
            bindLoginButton();
        }

        private void bindLoginButton() {
            // A new LoginResultHandler is built on each bind and captures whatever activity is
            // current at that moment, with this step as its second argument.
            btnLogin.setOnClickListener(new EmailLoginClickListener(txEmail, txPassword,
                new LoginResultHandler(activity, this, false), loginTriggerListener));
        }

        /**
         * Disables the button rather than only making it unclickable, and sets the
         * auth_login_loading label while the animation runs.
         */
        protected void showLoading() {
            if (!loading) {
                TextLoadingHelper.INSTANCE.startLoading(btnLogin, true, false, null);

                btnLogin.setEnabled(false);
                btnLogin.setCustomText(R.string.auth_login_loading);

                loading = true;
            }
        }

        protected void hideLoading() {
            if (loading) {
                TextLoadingHelper.INSTANCE.stopLoading(btnLogin);

                btnLogin.setEnabled(true);
                btnLogin.setCustomText(R.string.auth_login_submit);

                loading = false;
            }
        }

        @Override
        public void update(Object data) {
            // The spinner is stopped on every update, whether or not login is required, so the
            // button is usable again after any result.
            hideLoading();

            LoginActivity.LoginLaunchConfig config = (LoginActivity.LoginLaunchConfig) data;

            if (config.getLoginRequired()) {
                CoreUtils.hideKeyboard(this);
                onDone();
            }
        }
    }

    /**
     * data must be non-null, because both values are written into it after the super call.
     */
    public LoginWalker(Completable doneInterface, String email, ViewGroup parent, String key, Bundle data) {

        super(null, parent, data);

        this.doneInterface = doneInterface;

        data.putString(LOGIN_EMAIL, email);
        data.putString(LOGIN_SOURCE_KEY, key);

        StepWalker.Builder builder = new StepWalker.Builder();
        builder.addStep(LoginWalkerStep.class, false);

        setSteps(builder.getSteps());
    }

    @Override
    public void onFinished() {
        super.onFinished();

        if (doneInterface != null) {
            doneInterface.done();
        }
    }
}
