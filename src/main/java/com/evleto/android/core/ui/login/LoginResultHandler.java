/*
 * Turns a login outcome into UI steps and a final LoginLaunchConfig update to an optional
 * listener. On success with an order-history callback, it either asks the user through a dialog or
 * directly picks the server history, and then runs finishLogin. finishLogin either completes the
 * flow, after fetching terms info for AuthMode.LOGIN users, or reports a failed launch when the
 * user declined. Errors pick a message by retryability and error type, show it in a dialog and
 * report failure. completeFlow either finishes the Activity or tells the listener the login
 * succeeded, depending on finishOnFailure and any pending intent.
 */
package com.evleto.android.core.ui.login;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.view.View;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.lormevo.android.widgets.Updatable;

/**
 * Handles the outcome of a login attempt: shows the needed dialogs and reports the result to the listener.
 *
 */
public class LoginResultHandler implements SessionService.LoginCallback
{

   /**
    * Read only in completeFlow, which runs on the success path.
    */
   private boolean finishOnFailure = false;
   private Activity activity;
   private Updatable listener;



   public LoginResultHandler(Activity activity, Updatable listener, boolean finishOnFailure)
   {
      this.activity = activity;
      this.listener = listener;
      this.finishOnFailure = finishOnFailure;
   }

   /**
    * @see SessionService.LoginCallback#onUserLoggedInSuccess(UserInfo, SessionService.OrderHistoryCallback, boolean)
    */
   @Override
   public void onUserLoggedInSuccess(final UserInfo user, final SessionService.OrderHistoryCallback orderHistoryCallback, boolean askNameConfirm)
   {
      // Without an order-history callback there is nothing to choose, so the login finishes at
      // once with forceSelectName true.
      if (orderHistoryCallback != null)
      {
         if(askNameConfirm){
            // The first listener loads order history from the server and finishes the login; the
            // second cancels history loading and calls finishLogin with false, which reports a
            // failed launch to the listener.
            final ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.settings_profile_choose_title), activity.getString(R.string.settings_profile_choose_message),
                  activity.getString(R.string.settings_profile_choose_cancel),
                  activity.getString(R.string.settings_profile_choose_server),new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  orderHistoryCallback.onOrderHistoryFromServer();
                  finishLogin(user, true);
               }
            }, new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  orderHistoryCallback.onCancel();
                  finishLogin(user, false);
               }
            });
            // Not cancelable, so the dialog can only be closed through one of its two buttons, and
            // finishLogin runs exactly once.
            dialog.setCancelable(false);
            dialog.show();
         }else{
            orderHistoryCallback.onOrderHistoryFromServer();
            finishLogin(user, true);
         }
      }
      else
      {
         finishLogin(user, true);
      }
   }


   /**
    * With forceSelectName false, nothing is completed: the name-confirm preference stays and the
    * listener gets a failed LoginLaunchConfig.
    */
   private void finishLogin(UserInfo user, boolean forceSelectName){
      if(forceSelectName){
         // Removes the stored "UserSeenNameConfirm" preference before the flow continues.
         CoreManager.removePref("UserSeenNameConfirm");
         final CheckoutScreen checkout = CoreManager.getInstance().getSession();
         if (user.getLoginType() == AuthMode.LOGIN)
         {
            // The token comes from a source that is not kept, so nothing here can cancel this
            // request.
            checkout.getTotals().getTermsInfo(new CancellationTokenSource().getToken()).continueWith(new Continuation<ContactInfo, Object>(){

               @Override
               public Object then(Task<ContactInfo> task)
               {
                  // Terms info is published only when the task succeeded, but completeFlow runs
                  // after cancellation or failure too, so the login finishes either way.
                  if (!task.isCancelled() && !task.isFaulted() && task.isCompleted())
                  {
                     checkout.getConfig().trigger(EventType.TERMS_INFO_RETRIEVED, new Object[]{task.getResult()});
                  }
                  completeFlow();

                  return null;
               }
            });
         }
         else
         {
            completeFlow();
         }
      }else{
         if(listener != null){
            listener.update(new LoginActivity.LoginLaunchConfig(false, LoginResultHandler.class));
         }
      }
   }

   /**
    * @see SessionService.LoginCallback#onUserLoggedInError(ApiException)
    */
   @Override
   public void onUserLoggedInError(final ApiException apiException)
   {
      // Without an Activity no dialog can be built, and the listener is not updated either.
      if (activity == null)
         return;
      String message;
      // Retryability is checked first, so a retryable DUPLICATE_DATA error shows its own message
      // instead of the signup message.
      if (apiException.isRetryable())
      {
         message = apiException.getMessage();
      }
      else if (apiException.getErrorType() == ErrorType.DUPLICATE_DATA)
      {
         message = activity.getString(R.string.error_lormevo_signup_message);
      }
      else if (apiException.getErrorType() == ErrorType.ILLEGAL_CODE_ERROR)
      {
         message = activity.getString(R.string.error_lormevo_login_message);
      }
      else
      {
         message = apiException.getMessage();
      }
      // The dialog has no click listeners; the listener update below runs right after show,
      // without waiting for the user.
      new ConfirmDialog(activity, activity.getString(R.string.app_name), message, activity.getString(R.string.misc_cancel), activity.getString(R.string.misc_ok)).show();
      if(listener != null){
         listener.update(new LoginActivity.LoginLaunchConfig(false, LoginResultHandler.class));
      }
   }

   /**
    * Completes the login flow: when requested, launches a pending Intent or else finishes the Activity; otherwise
    * notifies the listener of the successful login.
    */
   private void completeFlow()
   {
      // Three outcomes: if finishOnFailure is true and no pending intent launches, the Activity
      // finishes; if it is true and launchPending succeeds, the listener hears success; if it is
      // false, launchPending is not called at all and the listener hears success.
      if (finishOnFailure && !PendingLoginIntent.getInstance().launchPending(activity))
      {
         activity.finish();
      }
      else
      {
         if(listener != null){
            listener.update(new LoginActivity.LoginLaunchConfig(true, LoginResultHandler.class));
         }
      }
   }
}
