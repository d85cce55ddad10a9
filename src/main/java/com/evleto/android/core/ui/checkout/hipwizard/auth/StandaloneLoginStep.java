/*
 * Runs a standalone authentication screen that offers Facebook login, email login, signup and an
 * optional guest exit. It then swaps in walker flows for login, signup, forgot password and email
 * validation inside one container. The caller's bundle decides the labels, the message, the guest
 * option and whether email validation follows login. It also carries flags that the walkers read.
 * Completion arrives in three ways: from walkers through done, from a Facebook callback through
 * update, and from the signal bus for forgot-password and validation-finish events. Each path ends
 * either in a new walker or in a call to the caller's Completable.
 */
package com.evleto.android.core.ui.checkout.hipwizard.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.EmailValidationWalker;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.ForgotPasswordWalker;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.LoginWalker;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.SignupWalker;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.login.AuthMode;
import com.evleto.android.core.ui.login.FacebookLoginCallback;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepWalker;

import java.util.Arrays;

public class StandaloneLoginStep extends WizardStepView implements SignalBus.SignalListener, Completable, Updatable {

    /**
     * Bundle keys read by setBundle and authFinished; the caller fills them before passing the
     * bundle in.
     */
    public final static String LOGIN_MESSAGE = "login_message";
    public final static String SHOW_VALIDATION = "show_validation";
    public final static String SHOW_GUEST = "show_guest";
    public final static String TITLE_MESSAGE = "title_message";
    public final static String LOGIN_FIRST = "login_first";
    public final static String GUEST_TEXT = "guest_text";

    /**
     * Supplied by whichever listener answers the ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER
     * request; it stays null if none answers.
     */
    private FacebookLoginCallback statusCallback;
    /**
     * Supplied through the ACTIVITY_PROVIDER request and used as the host activity for the
     * Facebook login call.
     */
    private Activity activity;
    /**
     * The walker now shown in the container, if any; closeWalker clears its views before a new one
     * replaces it.
     */
    private StepWalker walker;
    private CustomButton btnSignup;
    private CustomButton btnLoginFacebook;
    private LormevoActionButton txGuest;
    private View separator;
    private TextView txTitle;
    private TextView txMessage;
    private ImageView imgTop;
    private ViewGroup txSecondaryLinkContainer;
    private TextView txSecondaryText;
    private TextView txSecondaryLink;
    private Completable doneInterface;


    public StandaloneLoginStep(Context context) {
        this(context, null, 0);
    }

    public StandaloneLoginStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.ckt_login, this);
        // Removes any earlier registration of this object for each event before subscribing, so a
        // second construction path does not add a duplicate entry.
        getSandBox().getSignalBus().unsubscribeObject(EventType.LOGIN_FORGOT_PASSWORD, this);
        getSandBox().getSignalBus().subscribeObject(EventType.LOGIN_FORGOT_PASSWORD, this, this);
        getSandBox().getSignalBus().unsubscribeObject(EventType.VALIDATION_FINISH, this);
        getSandBox().getSignalBus().subscribeObject(EventType.VALIDATION_FINISH, this, this);
        CoreUtils.logDebug("UPDATE", "StandaloneLoginStep constructor");

        // Provider listener that fills activity and statusCallback from the first parameter of the
        // matching provider signal.
        SignalBus.SignalListener signalListener = new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType eventType, Object... params) {
                switch (eventType) {
                    case ACTIVITY_PROVIDER:
                        activity = (Activity) params[0];
                        break;
                    case ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER:
                        statusCallback = (FacebookLoginCallback) params[0];
                        break;
                }
            }
        };

        getSandBox().getSignalBus().requestSignal(EventType.ACTIVITY_PROVIDER, signalListener);
        getSandBox().getSignalBus().requestSignal(EventType.ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER, signalListener);

        // Only non-null if the provider answered during the requestSignal call above; then
        // Facebook results reach this step through update.
        if (statusCallback != null)
            statusCallback.setListener(this);

        btnLoginFacebook = (CustomButton) findViewById(R.id.cl_login_facebook);
        btnSignup = (CustomButton) findViewById(R.id.cl_signup);
        separator = findViewById(R.id.cl_guest_separator);

        txGuest = (LormevoActionButton) findViewById(R.id.cl_login_as_guest);
        txTitle = (TextView) findViewById(R.id.cl_title);
        txMessage = (TextView) findViewById(R.id.cl_message);
        imgTop = (ImageView) findViewById(R.id.cl_top_image);
        txSecondaryLinkContainer = (ViewGroup) findViewById(R.id.cl_login_lormevo_cnt);
        txSecondaryText = (TextView) findViewById(R.id.cl_login_lormevo_1);
        txSecondaryLink = (TextView) findViewById(R.id.cl_login_lormevo_2);
        // The guest button and separator start hidden, and setBundle shows them only when
        // SHOW_GUEST is true.
        txGuest.setVisibility(GONE);
        separator.setVisibility(GONE);
        txTitle.setText(getResources().getString(R.string.auth_start_title_forPayments));

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, txMessage, btnLoginFacebook, txSecondaryText, btnSignup);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD, txSecondaryLink);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, txTitle);

        // When the core manager reports a last accessed location, the Facebook button is hidden,
        // although setBundle may still change its text.
        if (CoreManager.getInstance().hasLastAccessedLocation()) {
            btnLoginFacebook.setVisibility(GONE);
        }
        btnLoginFacebook.setColors(getResources().getColor(R.color.l_facebook_normal), getResources().getColor(R.color.l_facebook_selected));
        btnSignup.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));

        btnLoginFacebook.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(StandaloneLoginStep.this.activity, Arrays.asList("public_profile", "email"));
            }
        });

        // Default roles: the secondary link opens the login walker and the signup button opens
        // signup. LOGIN_FIRST in setBundle swaps these two roles.
        txSecondaryLinkContainer.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                StandaloneLoginStep.this.showLogin();
            }
        });

        btnSignup.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                StandaloneLoginStep.this.onSignup();
            }
        });

        // The guest choice completes the flow directly, with no login or validation.
        txGuest.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (doneInterface != null)
                    doneInterface.done();
            }
        });

    }

    @Override
    public void onSignalTriggered(EventType eventType, Object... params) {
        // Signals carrying another instance's source key are ignored
        if (params == null || params.length <= 0 || params[0] == null || params[0].equals(getSourceKey())) {
            switch (eventType) {
                case LOGIN_FORGOT_PASSWORD:
                    // Forgot password replaces whatever walker is open with a ForgotPasswordWalker
                    // that uses the current user's company and the shared bundle.
                    closeWalker();
                    UserInfo info = getSandBox().getUserInfo();
                    walker = new ForgotPasswordWalker(this, info.getCompany(), (ViewGroup) findViewById(R.id.cl_walker_container), bundle);
                    walker.next();
                    break;
                case VALIDATION_FINISH:
                    // Validation finishing completes the whole flow, skipping authFinished.
                    CoreUtils.logDebug("UPDATE", "onSignalTriggered VALIDATION_FINISH");
                    if (doneInterface != null)
                        doneInterface.done();
                    break;
            }
        }
    }

    @Override
    public void update(Object params) {
        CoreUtils.logDebug("UPDATE", "Update login from facebook");
        if (params instanceof LoginActivity.LoginLaunchConfig) {
            LoginActivity.LoginLaunchConfig loginLaunchConfig = (LoginActivity.LoginLaunchConfig) params;
            CoreUtils.logDebug("UPDATE", "Update login status:" + loginLaunchConfig.getLoginRequired());
            if (loginLaunchConfig.getLoginRequired()) {
                authFinished();
            }
        }
    }

    @Override
    public void destroy() {
        // Drops both bus subscriptions made in the constructor, so a destroyed step no longer
        // receives these events.
        super.destroy();
        CoreUtils.logDebug("UPDATE", "destroy VALIDATION_FINISH");
        getSandBox().getSignalBus().unsubscribeObject(EventType.LOGIN_FORGOT_PASSWORD, this);
        getSandBox().getSignalBus().unsubscribeObject(EventType.VALIDATION_FINISH, this);

    }

    @Override
    public boolean handleBack() {
        if (walker != null) {
            if (walker instanceof ForgotPasswordWalker) {
                showLogin();
            } else if (walker instanceof EmailValidationWalker) {
                return false;
            } else {
                walker.clearAll();
                walker = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void done() {
        if (walker instanceof ForgotPasswordWalker) {
            showLogin();
        } else {
            bundle.remove("WithLoadingState");
            authFinished();
        }
    }

    public void setDoneInterface(Completable doneInterface) {
        this.doneInterface = doneInterface;
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        String loginMessage = bundle.getString(LOGIN_MESSAGE);

        String titleMessage = bundle.getString(TITLE_MESSAGE, getResources().getString(R.string.auth_start_title_forPayments));
        boolean hasLoginMessage = !TextUtils.isEmpty(loginMessage);
        // LOGIN_FIRST swaps the default roles: the main button becomes login, which opens the
        // login walker, and the secondary link becomes signup.
        if (bundle.getBoolean(LOGIN_FIRST)) {

            btnLoginFacebook.setText(getResources().getString(R.string.auth_start_loginWithFacebook));
            txSecondaryText.setText(getResources().getString(R.string.auth_start_signup_lightTitle));
            txSecondaryLink.setText(getResources().getString(R.string.auth_start_signup_boldTitle));
            btnSignup.setText(getResources().getString(R.string.auth_start_login));
            txSecondaryLinkContainer.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    StandaloneLoginStep.this.onSignup();
                }
            });
            btnSignup.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    StandaloneLoginStep.this.showLogin();
                }
            });
        }

        if (hasLoginMessage) {
            txMessage.setText(loginMessage);
            txTitle.setVisibility(GONE);
            txMessage.setVisibility(VISIBLE);
            imgTop.setVisibility(GONE);
        } else {
            txTitle.setText(titleMessage);
            txTitle.setVisibility(VISIBLE);
            txMessage.setVisibility(GONE);
            imgTop.setVisibility(GONE);
        }

        if (bundle.getBoolean(SHOW_GUEST, false)) {
            separator.setVisibility(VISIBLE);
            txGuest.setVisibility(VISIBLE);
            txGuest.setCustomText(bundle.getString(GUEST_TEXT, getResources().getString(R.string.auth_start_guest)));
        } else {
            txGuest.setVisibility(GONE);
            separator.setVisibility(GONE);
            // With a message and no guest row, the main container is set to wrap its content
            // instead of keeping its layout height.
            if (hasLoginMessage) {
                FrameLayout.LayoutParams titleTxParams = ((FrameLayout.LayoutParams) findViewById(R.id.cl_main_container).getLayoutParams());
                titleTxParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    protected void authFinished() {

        UserInfo info = getSandBox().getUserInfo();
        if (doneInterface != null) {
            if (bundle.getBoolean(SHOW_VALIDATION) && !info.isNewsletter())
                showEmailValidation(info.getLoginType() == AuthMode.SIGNUP);
            else
                doneInterface.done();
        }
    }

    private void showLogin() {
        // Replaces any open walker with a one-step LoginWalker tagged with this step's source key,
        // and asks the walker to show its loading state.
        closeWalker();
        UserInfo info = getSandBox().getUserInfo();
        bundle.putBoolean("WithLoadingState", true);
        walker = new LoginWalker(this, info.getCompany(), (ViewGroup) findViewById(R.id.cl_walker_container), getSourceKey(), bundle);
        StepWalker.Builder builder = new StepWalker.Builder();
        builder.addStep(LoginWalker.LoginWalkerStep.class, false);
        walker.setSteps(builder.getSteps());
        walker.next();
    }


    /**
     * A non-signup validation also sets login_warn in the shared bundle before the walker reads
     * it.
     */
    private void showEmailValidation(boolean isSignup) {
        closeWalker();
        if (!isSignup) {
            bundle.putBoolean("login_warn", true);
        }
        walker = new EmailValidationWalker((ViewGroup) findViewById(R.id.cl_walker_container), getSourceKey(), bundle);
        walker.next();
    }

    private void closeWalker() {
        if (walker != null) {
            walker.clearAll();
            walker = null;
        }
    }

    private void onSignup() {
        // Unlike showLogin, this does not call closeWalker before assigning the new SignupWalker.
        // SHOW_VALIDATION is copied to signup_with_validation, which tells the walker whether
        // validation follows signup.
        UserInfo info = getSandBox().getUserInfo();
        bundle.putBoolean("WithLoadingState", true);
        bundle.putBoolean("signup_with_validation", bundle.getBoolean(SHOW_VALIDATION, false));
        walker = new SignupWalker(this, info.getCompany(), info.getName(), (ViewGroup) findViewById(R.id.cl_walker_container), bundle);
        walker.next();
        AppboyHelper.requestFlush();
    }

    private String getSourceKey() {
        // Source key used to match bus signals to this instance: the decimal string of hashCode.
        return String.valueOf(hashCode());
    }
}
