/*
 * Checkout step that offers Facebook login, login to an account, signup and, when the bundle
 * allows it, guest checkout. Login, signup and forgot-password each run as a nested StepWalker
 * inside cl_walker_container, and the walker field holds only the one currently open. Each open
 * adds "WithLoadingState" to the shared bundle; closeWalker and done remove it. The Activity and
 * the Facebook status callback arrive by bus request in the constructor, and Facebook results come
 * back through update. done and handleBack decide whether a finished or abandoned walker returns
 * to the login form, resets the checkout flow or moves on.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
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
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepWalker;

import java.util.Arrays;

public class LoginStep extends WizardStepView implements SignalBus.SignalListener, Completable, Updatable {

    private CustomButton btnLoginFacebook;
    private CustomButton btnSignup;
    private View guestSeparator;
    private LormevoActionButton txGuest;
    /**
     * Filled by the ACTIVITY_PROVIDER reply and passed to the Facebook LoginManager.
     */
    private Activity activity;
    private FacebookLoginCallback statusCallback;
    /**
     * The open nested walker (login, signup or forgot password), or null when the step's own
     * buttons show.
     */
    private StepWalker walker;

    public LoginStep(Context context) {
        this(context, null);
    }

    public LoginStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.WHITE);

        LayoutInflater.from(context).inflate(R.layout.ckt_login, this);

        // Subscribing by object, after removing this instance first, means LOGIN_FORGOT_PASSWORD
        // reaches onSignalTriggered, which does not check the event type.
        getSandBox().getSignalBus().unsubscribeObject(EventType.LOGIN_FORGOT_PASSWORD, (Object) this);
        getSandBox().getSignalBus().subscribeObject(EventType.LOGIN_FORGOT_PASSWORD, this, this);

        SignalBus.SignalListener providerListener = new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType event, Object... args) {
                switch (event) {
                    case ACTIVITY_PROVIDER:
                        activity = (Activity) args[0];
                        break;
                    case ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER:
                        statusCallback = (FacebookLoginCallback) args[0];
                        break;
                }
            }
        };
        getSandBox().getSignalBus().requestSignal(EventType.ACTIVITY_PROVIDER, providerListener);
        getSandBox().getSignalBus().requestSignal(EventType.ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER, providerListener);

        // The listener is attached only if the callback was provided during the requests above;
        // later Facebook status then arrives through update.
        if (statusCallback != null) {
            statusCallback.setListener(this);
        }

        btnLoginFacebook = ((CustomButton) findViewById(R.id.cl_login_facebook));
        btnSignup = ((CustomButton) findViewById(R.id.cl_signup));
        txGuest = (LormevoActionButton) findViewById(R.id.cl_login_as_guest);
        guestSeparator = findViewById(R.id.cl_guest_separator);

        TextView titleTextView = (TextView) findViewById(R.id.cl_title);
        titleTextView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));

        btnLoginFacebook.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        TextView textView1 = (TextView) findViewById(R.id.cl_login_lormevo_1);
        textView1.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        TextView textView2 = (TextView) findViewById(R.id.cl_login_lormevo_2);
        textView2.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_SEMI_BOLD));

        txGuest.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        btnSignup.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        // The Facebook button is hidden whenever a last accessed location is recorded.
        if (CoreManager.getInstance().hasLastAccessedLocation()) {
            btnLoginFacebook.setVisibility(GONE);
        }

        btnLoginFacebook.setColors(getResources().getColor(R.color.l_facebook_normal), getResources().getColor(R.color.l_facebook_selected));
        btnSignup.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));

        txGuest.refresh();

        txGuest.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_AS_GUEST);
                // Guest checkout skips login entirely and only records the analytics event.
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(StepResult.StepAction.GO_NEXT));
            }
        });

        this.btnLoginFacebook.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
            }
        });

        (findViewById(R.id.cl_login_lormevo_cnt)).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                showLogin();
            }
        });

        btnSignup.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // Signup opens SignupWalker with the user's company and name. Unlike showLogin, it
                // does not call closeWalker first.
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));

                UserInfo user = getSandBox().getUser();

                bundle.putBoolean("WithLoadingState", true);
                LoginStep loginStep = LoginStep.this;
                loginStep.walker = new SignupWalker(
                        loginStep,
                        user.getCompany(),
                        user.getName(),
                        (ViewGroup) findViewById(R.id.cl_walker_container),
                        bundle
                );
                walker.next();

                // Flushes the Appboy queue after the signup walker is shown.
                AppboyHelper.requestFlush();
            }
        });
    }

    @Override
    public void onDisplay() {
        super.onDisplay();

        // Bundle.getBoolean gives false for a missing key, so the guest option and its separator
        // are hidden unless "show_guest" is explicitly true.
        if (bundle.getBoolean("show_guest") == false) {
            txGuest.setVisibility(View.GONE);
            guestSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSignalTriggered(EventType event, Object... args) {
        // Any open walker is closed first, so the forgot-password walker replaces the login form
        // rather than stacking on it.
        closeWalker();
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));


        UserInfo user = getSandBox().getUser();

        bundle.putBoolean("WithLoadingState", true);
        walker = new ForgotPasswordWalker(
                this,
                user.getCompany(),
                (ViewGroup) findViewById(R.id.cl_walker_container),
                bundle
        );
        walker.next();
    }

    @Override
    public void update(Object data) {
        CoreUtils.logDebug("UPDATE", "Update login from facebook");
        // Only a LoginLaunchConfig that requires login acts. A Facebook logout resets the checkout
        // flow, a Facebook login moves on, and any other state does nothing.
        if (data instanceof LoginActivity.LoginLaunchConfig) {
            LoginActivity.LoginLaunchConfig config = (LoginActivity.LoginLaunchConfig) data;
            CoreUtils.logDebug("UPDATE", "Update login status:" + config.getLoginRequired());
            if (config.getLoginRequired()) {
                UserInfo user = getSandBox().getUser();
                if (user.isFacebookLoggedOut()) {
                    getSandBox().getSignalBus().fire(EventType.RESET_CHECKOUT_FLOW);
                } else if (user.isFacebookLoggedIn()) {
                    getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(StepResult.StepAction.GO_NEXT));
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        getSandBox().getSignalBus().unsubscribeObject(EventType.LOGIN_FORGOT_PASSWORD, (Object) this);
    }


    @Override
    public boolean handleBack() {
        if (walker != null) {
            // From forgot password, back returns to the login form. Any other walker is closed,
            // the wizard gets StepResult(false), and the step's buttons show again.
            if (walker instanceof ForgotPasswordWalker) {
                showLogin();
            } else {
                walker.clearAll();
                walker = null;
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));
            }
            return true;
        }

        // False with no walker open, so the wizard handles back.
        return false;
    }

    @Override
    public void done() {
        // Finishing forgot password goes back to the login form instead of leaving the step.
        if (walker instanceof ForgotPasswordWalker) {
            showLogin();
        } else {
            bundle.remove("WithLoadingState");

            UserInfo user = getSandBox().getUser();
            // A LOGIN user resets the checkout flow and a SIGNUP user moves on with GO_NEXT. A
            // user who is not logged in, or who has any other login type, leaves the step
            // unchanged.
            if (user.isLoggedIn() && user.getLoginType() == AuthMode.LOGIN) {
                getSandBox().getSignalBus().fire(EventType.RESET_CHECKOUT_FLOW);
            } else if (user.isLoggedIn() && user.getLoginType() == AuthMode.SIGNUP) {
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(StepResult.StepAction.GO_NEXT));
            }
        }
    }

    private void showLogin() {
        closeWalker();

        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));
        UserInfo user = getSandBox().getUser();

        bundle.putBoolean("WithLoadingState", true);
        // The step's hashCode, as a string, is passed as an identifier for this instance.
        walker = new LoginWalker(
                this,
                user.getCompany(),
                (ViewGroup) findViewById(R.id.cl_walker_container),
                String.valueOf(hashCode()),
                bundle
        );

        // The email field is set to receive focus before next shows the form.
        walker.focusField(R.id.cls_email);
        walker.next();
    }

    private void closeWalker() {
        bundle.remove("WithLoadingState");
        if (walker != null) {
            // The keyboard is closed before the walker's views are cleared.
            walker.closeKeyboard(false);
            walker.clearAll();
            walker = null;
        }
    }
}
