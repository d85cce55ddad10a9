/*
 * Hosts the checkout sign-in step: it offers Facebook login, email login and signup, and runs the
 * chosen flow as a StepWalker inside the cl_walker_container view. The activity and Facebook
 * status callback come from SignalBus provider requests in the constructor. At most one walker is
 * held at a time, and each new flow clears the old one first. The walker reports back through
 * done(), Facebook results arrive through update(), and the forgot-password signal swaps in a
 * ForgotPasswordWalker. Both completion paths either reset the checkout flow or trigger automatic
 * card entry and move the wizard forward.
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
import com.evleto.android.core.ui.checkout.hipwizard.walkers.PaymentLoginWalkerStep;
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

public class PaymentLoginStep extends WizardStepView implements SignalBus.SignalListener, Completable, Updatable {

  private CustomButton btnLoginFacebook, btnSignup;
  private LormevoActionButton txGuest;
  /**
   * Supplied by the ACTIVITY_PROVIDER reply and used as the host for the Facebook login request.
   */
  private Activity activity;
  private FacebookLoginCallback statusCallback;
  /**
   * The walker currently shown in the container, or null when the plain login choices are showing;
   * handleBack and done branch on its concrete type.
   */
  private StepWalker walker;

  public PaymentLoginStep(Context context) {
    this(context, null, 0);
  }

  public PaymentLoginStep(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setBackgroundColor(Color.WHITE);
    LayoutInflater.from(context).inflate(R.layout.ckt_login, this);
    // Unsubscribing before subscribing keeps this object from being registered twice for the
    // forgot-password event.
    getSandBox().getSignalBus().unsubscribeObject(EventType.PAYMENT_LOGIN_FORGOT_PASSWORD, this);
    getSandBox().getSignalBus().subscribeObject(EventType.PAYMENT_LOGIN_FORGOT_PASSWORD, this, this);
    // One listener serves both provider requests and tells the replies apart by event type.
    SignalBus.SignalListener listener = new SignalBus.SignalListener() {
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
    getSandBox().getSignalBus().requestSignal(EventType.ACTIVITY_PROVIDER, listener);
    getSandBox().getSignalBus().requestSignal(EventType.ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER, listener);
    // This is non-null here only if requestSignal delivered the callback before returning;
    // otherwise update() is never wired to Facebook results.
    if (statusCallback != null) {
      statusCallback.setListener(this);
    }
    btnLoginFacebook = (CustomButton) findViewById(R.id.cl_login_facebook);
    btnSignup = (CustomButton) findViewById(R.id.cl_signup);
    txGuest = (LormevoActionButton) findViewById(R.id.cl_login_as_guest);
    // The guest option and its separator are always hidden in this step.
    txGuest.setVisibility(GONE);
    findViewById(R.id.cl_guest_separator).setVisibility(GONE);

    ((TextView) findViewById(R.id.cl_title)).setTypeface(
        FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
    ((TextView) findViewById(R.id.cl_title)).setText(
        getResources().getString(R.string.auth_start_title_forPayments)
    );
    btnLoginFacebook.setTypeface(
        FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    ((TextView) findViewById(R.id.cl_login_lormevo_1)).setTypeface(
        FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    ((TextView) findViewById(R.id.cl_login_lormevo_2)).setTypeface(
        FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_SEMI_BOLD));
    btnSignup.setTypeface(
        FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    // Facebook login is offered only when CoreManager reports no last accessed location.
    if (CoreManager.getInstance().hasLastAccessedLocation()) {
      btnLoginFacebook.setVisibility(GONE);
    }
    btnLoginFacebook
        .setColors(getResources().getColor(R.color.l_facebook_normal),
            getResources().getColor(R.color.l_facebook_selected));
    btnSignup
        .setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));

    btnLoginFacebook.setOnClickListener(new DebouncedClickListener() {
      @Override
      protected void doOnClick(View v) {
        // Asks the Facebook SDK for the public_profile and email read permissions; the outcome
        // comes back through update().
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
      }
    });

    findViewById(R.id.cl_login_lormevo_cnt).setOnClickListener(new DebouncedClickListener() {
      @Override
      protected void doOnClick(View v) {
        showLogin();
      }
    });

    btnSignup.setOnClickListener(new DebouncedClickListener() {
      @Override
      protected void doOnClick(View v) {
        // Signals the wizard with a StepResult(false) before the signup walker takes over the
        // container.
        wizardNavigate(new StepResult(false));
        UserInfo ui = getSandBox().getUserInfo();
        // The loading-state flag is set for the signup and login walkers and is removed again in
        // done().
        bundle.putBoolean("WithLoadingState", true);
        // Prefills the signup walker with the stored email and name.
        walker = new SignupWalker(PaymentLoginStep.this,
            ui.getEmail(), ui.getName(),
            ((ViewGroup) findViewById(R.id.cl_walker_container)),
            bundle);
        walker.next();
        AppboyHelper.requestFlush();
      }
    });
  }

  @Override
  public void onSignalTriggered(EventType event, Object... args) {
    closeWalker();
    wizardNavigate(new StepResult(false));
    UserInfo ui = getSandBox().getUserInfo();
    walker = new ForgotPasswordWalker(PaymentLoginStep.this,
        ui.getEmail(),
        ((ViewGroup) findViewById(R.id.cl_walker_container)),
        bundle);
    walker.next();
  }

  /**
   * Empty hook, also used by trackSignUp below; subclasses can override it.
   */
  protected void trackLogin() {
    // Track this event.
  }

  protected void trackSignUp() {
    // Track this event.
  }

  @Override
  public void update(Object status) {
    CoreUtils.logDebug("UPDATE", "Update login from facebook");
    // Reacts only to a LoginLaunchConfig that requires login; any other status is only logged.
    if (status instanceof LoginActivity.LoginLaunchConfig) {
      //login/signup from facebook here...
      LoginActivity.LoginLaunchConfig loginLaunchConfig = (LoginActivity.LoginLaunchConfig) status;
      CoreUtils.logDebug("UPDATE", "Update login status:" + loginLaunchConfig.getLoginRequired());
      if (loginLaunchConfig.getLoginRequired()) {
        UserInfo ui = getSandBox().getUserInfo();
        // Mirrors done(): a logged-out Facebook state resets checkout, while a logged-in one
        // requests card entry and goes to the next step. If neither flag is set, nothing happens.
        if (ui.isFacebookLoggedOut()) {
          trackLogin();
          resetFlow();
        } else if (ui.isFacebookLoggedIn()) {
          trackSignUp();
          getSandBox().getSignalBus().trigger(EventType.AUTO_TRIGGER_ADD_CARD_EVENT, true);
          wizardNavigate(new StepResult(StepResult.StepAction.GO_NEXT));
        }
      }
    }
  }

  @Override
  public void destroy() {
    super.destroy();
    getSandBox().getSignalBus().unsubscribeObject(EventType.PAYMENT_LOGIN_FORGOT_PASSWORD, this);
  }

  @Override
  public boolean handleBack() {
    if (walker != null) {
      if (walker instanceof ForgotPasswordWalker) {
        showLogin();
      } else {
        walker.clearAll();
        walker = null;
        wizardNavigate(new StepResult(false));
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
      UserInfo ui = getSandBox().getUserInfo();
      if (ui.isLoggedIn() && ui.getLoginType() == AuthMode.LOGIN) {
        trackLogin();
        resetFlow();
      } else if (ui.isLoggedIn() && ui.getLoginType() == AuthMode.SIGNUP) {
        trackSignUp();
        getSandBox().getSignalBus().trigger(EventType.AUTO_TRIGGER_ADD_CARD_EVENT, true);
        wizardNavigate(new StepResult(StepResult.StepAction.GO_NEXT));
      }
    }
  }

  protected void wizardNavigate(StepResult result) {
    getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, result);
  }

  protected void resetFlow() {
    getSandBox().getSignalBus().fire(EventType.RESET_CHECKOUT_FLOW);
  }

  /**
   * Discards any current walker, then starts a login walker. Its step list holds a single
   * PaymentLoginWalkerStep, and it is tagged with this view's hashCode as a string.
   */
  private void showLogin() {
    closeWalker();
    wizardNavigate(new StepResult(false));
    UserInfo ui = getSandBox().getUserInfo();
    bundle.putBoolean("WithLoadingState", true);
    walker = new LoginWalker(PaymentLoginStep.this,
        ui.getEmail(),
        ((ViewGroup) findViewById(R.id.cl_walker_container)),
        String.valueOf(hashCode()),
        bundle);
    StepWalker.Builder builder = new StepWalker.Builder();
    builder.addStep(PaymentLoginWalkerStep.class, false);
    walker.setSteps(builder.getSteps());
    walker.next();
  }

  /**
   * Null-safe, so it is called unconditionally before a new walker is created.
   */
  private void closeWalker() {
    if (walker != null) {
      walker.clearAll();
      walker = null;
    }
  }

}
