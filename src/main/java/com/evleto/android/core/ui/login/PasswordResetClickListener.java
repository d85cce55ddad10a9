/*
 * Validates an email field and requests password-reset instructions for it from the session
 * totals. A blank field gets a required-field error; a non-blank value that fails Android's email
 * pattern gets an invalid-email error and sends nothing. A valid email cancels any earlier
 * request's proxy, wraps the caller's ResetPasswordCallback in a fresh cancelable proxy and passes
 * it with the request. The optional TriggerListener brackets the call.
 */
package com.evleto.android.core.ui.login;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * Requests password-reset instructions for the specified username.
 *
 */
public class PasswordResetClickListener extends DebouncedClickListener
{

   private EditText emailField;
   private SessionService.ResetPasswordCallback resultCallback;
   /**
    * Holds only the newest proxy; each valid submission replaces it.
    */
   private SessionService.CancelableResetCallback pendingRequest;
   private TriggerListener progressListener;


   /**
    * Sole constructor.
    */
   public PasswordResetClickListener(EditText field, SessionService.ResetPasswordCallback resultCallback, TriggerListener progressListener)
   {
      super();
      this.emailField = field;
      this.resultCallback = resultCallback;
      this.progressListener = progressListener;
   }


   /**
    * @see DebouncedClickListener#doOnClick(android.view.View)
    */
   @Override
   protected void doOnClick(View view)
   {
      String email = emailField.getText().toString();
      boolean valid = true;

      if (TextUtils.isEmpty(email.trim()))
      {
         valid = false;
         emailField.setError(CoreManager.getInstance().getApplication().getResources().getString(R.string.error_requiredField));
      }
      if (valid)
      {
         // The format check runs only after the required check passed, so at most one error is set
         // per click.
         if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() && !TextUtils.isEmpty(email))
         {
            emailField.setError(CoreManager.getInstance().getApplication().getResources().getString(R.string.accounts_signup_invalidEmail));
         }
         else
         {
            if (pendingRequest != null)
            {
               // The earlier request's wrapper is flagged as cancelled so that only the newest one
               // stays active.
               pendingRequest.setCancel();
            }
            pendingRequest = CallbackProxy.create(resultCallback, SessionService.CancelableResetCallback.class);
            if (progressListener != null)
            {
               progressListener.beforeTrigger();
            }
            // The email is sent untrimmed, as typed.
            CoreManager.getInstance().getSession().getTotals().requestPasswordReset(email, pendingRequest);
            if (progressListener != null)
            {
               // Called once requestPasswordReset returns, not when its result reaches the
               // callback.
               progressListener.afterTrigger();
            }
         }
      }
   }
}
