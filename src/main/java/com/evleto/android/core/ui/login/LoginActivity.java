/*
 * Hosts the login flow as a sequence of step walkers shown inside the login container, starting
 * with the login walker or the signup walker according to the startWithLogin extra. Only one
 * walker is active at a time: each start method clears the previous one before building the next
 * and focusing its email field. Walker completion reaches done, which chains to the login walker,
 * to email validation, or finishes the activity. The activity also answers ACTIVITY_PROVIDER
 * requests on the session's signal bus with itself and, in login mode, switches to the
 * forgot-password walker on LOGIN_FORGOT_PASSWORD.
 */
package com.evleto.android.core.ui.login;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.EmailValidationWalker;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.ForgotPasswordWalker;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.LoginWalker;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.SignupWalker;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.util.TransitionHelper;
import com.lormevo.android.widgets.walker.StepWalker;

public class LoginActivity extends DrawerBaseActivity implements SignalBus.SignalListener, SignalBus.SignalRequestHandler, Completable {

 private StepWalker walker;

 /**
  * Holds whether login is required and a target class; only the flag has a getter.
  */
 public static class LoginLaunchConfig {

  private boolean loginRequired;
  private Class   targetClass;

  public LoginLaunchConfig(boolean loginRequired, Class targetClass)
  {
   this.loginRequired = loginRequired;
   this.targetClass = targetClass;
  }

  public boolean getLoginRequired()
  {
   return loginRequired;
  }
 }

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.login);

  boolean startWithLogin = getIntent().getBooleanExtra("startWithLogin", false);

  // The request handler and the subscription are keyed by the simple class name, and onDestroy
  // removes both with the same key even when the subscription was never made.
  getSession().getConfig().registerRequestHandler(EventType.ACTIVITY_PROVIDER, LoginActivity.class.getSimpleName(), this);
  if (startWithLogin) {
   shouldRestartApp();
   getSession().getConfig().subscribe(EventType.LOGIN_FORGOT_PASSWORD, LoginActivity.class.getSimpleName(), this);
  }
  else {

   startSignupWalker();
  }

  if (!restartPending) {
   TransitionHelper.INSTANCE.applyTransition(this, true);
  }
 }

 private void shouldRestartApp()
 {
  clearWalker();

  UserInfo info = getSession().getUserInfo();

  Bundle args = new Bundle();
  args.putBoolean("WithLoadingState", true);
  walker = new LoginWalker(this, info.getCompany(), (ViewGroup) findViewById(R.id.login_container), String.valueOf(hashCode()), args);
  walker.next();
  walker.focusField(R.id.cls_email);
 }

 private void startSignupWalker()
 {
  clearWalker();

  UserInfo info = getSession().getUserInfo();

  Bundle args = new Bundle();
  args.putBoolean("WithLoadingState", true);
  // Signup is flagged for validation only when there is no last accessed location.
  args.putBoolean("signup_with_validation", !CoreManager.getInstance().hasLastAccessedLocation());
  walker = new SignupWalker(this, info.getCompany(), info.getName(), (ViewGroup) findViewById(R.id.login_container), args);
  walker.next();
  walker.focusField(R.id.cs_email);

  AppboyHelper.requestFlush();
 }

 private void startForgotPasswordWalker()
 {
  clearWalker();

  UserInfo info = getSession().getUserInfo();

  Bundle args = new Bundle();
  args.putBoolean("WithLoadingState", true);
  walker = new ForgotPasswordWalker(this, info.getCompany(), (ViewGroup) findViewById(R.id.login_container), args);
  walker.next();
  walker.focusField(R.id.crs_email);
 }

 private void startEmailValidation(boolean signup)
 {
  clearWalker();

  Bundle args = new Bundle();
  // login_warn is set only when validation follows a login rather than a signup; show_success is
  // always set.
  if (!signup)
   args.putBoolean("login_warn", true);
  args.putBoolean("show_success", true);
  EmailValidationWalker emailLayout = new EmailValidationWalker((ViewGroup) findViewById(R.id.login_container), String.valueOf(hashCode()), args);
  // This walker reports back to done through this activity's Completable.
  emailLayout.setDoneInterface(this);
  walker = emailLayout;
  walker.next();
 }

 @Override
 public void onDestroy()
 {
  super.onDestroy();
  getSession().getConfig().unregisterRequestHandler(EventType.ACTIVITY_PROVIDER, LoginActivity.class.getSimpleName());
  getSession().getConfig().unsubscribe(EventType.LOGIN_FORGOT_PASSWORD, LoginActivity.class.getSimpleName());
 }

 @Override
 public void onStart()
 {
  super.onStart();
 }

 @Override
 public void onStop()
 {
  super.onStop();
 }

 @Override
 public void onPause()
 {
  super.onPause();

  TransitionHelper.INSTANCE.applyTransition(this, false);
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item)
 {
  switch (item.getItemId()) {
  case android.R.id.home:
   onBackPressed();
   return true;
  default:
   return super.onOptionsItemSelected(item);
  }
 }

 @Override
 protected boolean hasSavedSession()
 {
  return false;
 }

 @Override
 public void done()
 {
  // After a forgot-password walker completes, the login walker starts again. Otherwise, when
  // isNewsletter is false and there is no last accessed location, email validation starts, with
  // signup chosen by the stored login type; in every other case the activity finishes.
  if (walker instanceof ForgotPasswordWalker)
   shouldRestartApp();
  else {
   UserInfo info = getSession().getUserInfo();
   if (!info.isNewsletter() && !CoreManager.getInstance().hasLastAccessedLocation())
    startEmailValidation(info.getLoginType() == AuthMode.SIGNUP);
   else
    finish();
  }
 }

 @Override
 public void onSignalTriggered(EventType code, Object... params)
 {
  switch (code) {
  case LOGIN_FORGOT_PASSWORD:
   startForgotPasswordWalker();
   break;
  default:
   break;
  }
 }

 @Override
 public void onSignalRequested(EventType type, SignalBus.SignalListener listener)
 {
  switch (type) {
  case ACTIVITY_PROVIDER:
   // The requester receives this activity as the single parameter.
   listener.onSignalTriggered(EventType.ACTIVITY_PROVIDER, this);
   break;
  default:
   break;
  }

 }

 private void clearWalker()
 {
  if (walker != null) {
   // The keyboard is closed and the walker's views are cleared before the reference is dropped.
   walker.closeKeyboard(true);
   walker.clearAll();
   walker = null;
  }
 }
}
