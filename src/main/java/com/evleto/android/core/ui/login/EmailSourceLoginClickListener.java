/*
 * Checks that a password field is filled in and then submits it, together with an email taken from
 * an EmailSource, to the session's password-reset code check. The result goes to the caller's
 * ResetPasswordCallback through a cancelable proxy built with CallbackProxy. Each valid click
 * cancels the previous proxy and stores a new one in pendingRequest. The optional TriggerListener
 * brackets the call.
 */
package com.evleto.android.core.ui.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * Listener for password-reset attempts.
 *
 */
public class EmailSourceLoginClickListener extends DebouncedClickListener
{

   /** Provider of the user's current email address */
   public interface EmailSource
   {
      /**
       * Obtains the email address to be reset.
       *
       * @return the current email address
       */
      String getEmail();
   }


   private EmailSource emailSource;
   private EditText passwordField;
   private SessionService.ResetPasswordCallback resultCallback;
   /**
    * Proxy for the most recent request; it is replaced on every valid click.
    */
   private SessionService.CancelableResetCallback pendingRequest;
   private TriggerListener progressListener;


   /**
    * Sole constructor.
    */
   public EmailSourceLoginClickListener(EmailSource emailSource, EditText passwordField,
         SessionService.ResetPasswordCallback resultCallback, TriggerListener progressListener)
   {
      super();
      this.emailSource = emailSource;
      this.passwordField = passwordField;
      this.resultCallback = resultCallback;
      this.progressListener = progressListener;
   }


   /**
    * @see DebouncedClickListener#doOnClick(android.view.View)
    */
   @Override
   protected void doOnClick(View view)
   {
      String pass = passwordField.getText().toString();
      boolean valid = true;

      // Only the password is validated here; the email from the EmailSource is passed on as given.
      if (TextUtils.isEmpty(pass.trim()))
      {
         valid = false;
         passwordField.setError(CoreManager.getInstance().getApplication().getResources().getString(R.string.error_requiredField));
      }
      if (valid)
      {
         // The previous proxy is flagged as cancelled before it is replaced, so only the newest
         // request's wrapper stays active.
         if (pendingRequest != null)
         {
            pendingRequest.setCancel();
         }
         // A fresh proxy is made on every submission because a cancelled one is never reused.
         pendingRequest = CallbackProxy.create(resultCallback, SessionService.CancelableResetCallback.class);
         if (progressListener != null)
         {
            progressListener.beforeTrigger();
         }
         CoreManager.getInstance().getSession().getTotals().checkPasswordResetCode(emailSource.getEmail(), pass, pendingRequest);
         // Runs as soon as checkPasswordResetCode returns, not when its result arrives.
         if (progressListener != null)
         {
            progressListener.afterTrigger();
         }
      }
   }

}
