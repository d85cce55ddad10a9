/*
 * Validates an email and password form on click and, only if both pass, starts a login whose
 * outcome reaches the supplied SessionService.LoginCallback. Required-field and email-format
 * errors are shown on the EditText widgets themselves. A valid submission takes one of two login
 * routes, chosen by whether CoreManager has a last accessed location. The optional TriggerListener
 * brackets the login call, and the onFormSubmitted hook runs after it for subclasses to extend.
 */
package com.evleto.android.core.ui.login;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.SessionService;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * Requests a login for the specified username and password.
 *
 */
public class EmailLoginClickListener extends DebouncedClickListener
{
   private EditText emailField;
   private EditText passwordField;
   private SessionService.LoginCallback loginCallback;
   /**
    * May be null; every use is guarded, so the listener works without progress reporting.
    */
   private TriggerListener progressListener;


   /**
    * Sole constructor.
    */
   public EmailLoginClickListener(EditText emailField, EditText passwordField, SessionService.LoginCallback loginCallback,
         TriggerListener progressListener)
   {
      super();
      this.emailField = emailField;
      this.passwordField = passwordField;
      this.loginCallback = loginCallback;
      this.progressListener = progressListener;
   }


   /**
    * @see DebouncedClickListener#doOnClick(android.view.View)
    */
   @Override
   protected void doOnClick(View view)
   {
      String pass = passwordField.getText().toString();
      String email = emailField.getText().toString();
      boolean valid = true;

      // Error strings come from the application's resources through CoreManager, not from the
      // clicked view's context.
      Resources res = CoreManager.getInstance().getApplication().getResources();
      // All checks run before deciding, so both fields can show errors from a single click.
      if (TextUtils.isEmpty(pass.trim()))
      {
         passwordField.setError(res.getString(R.string.error_requiredField));
         valid = false;
      }
      if (TextUtils.isEmpty(email.trim()))
      {
         emailField.setError(res.getString(R.string.error_requiredField));
         valid = false;
      }

      // Whitespace-only input gets both errors in turn: for "  " the trimmed check sets the
      // required-field error, then the untrimmed string is non-empty and fails the pattern, so the
      // invalid-email error replaces it. For "" the isEmpty guard keeps the required-field
      // message.
      if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() && !TextUtils.isEmpty(email))
      {
         emailField.setError(res.getString(R.string.accounts_signup_invalidEmail));
         valid = false;
      }
      if (valid)
      {
         if (progressListener != null)
         {
            progressListener.beforeTrigger();
         }
         // With a last accessed location, the login goes through the session's RestaurantService
         // for the current restaurant id, with the credentials packed into a CartItem; otherwise
         // the session totals perform a plain email and password login.
         if (CoreManager.getInstance().hasLastAccessedLocation())
         {
            // Final copy so the anonymous listener can read the resources.
            final Resources resources = res;
            final RestaurantService delivery = CoreManager.getInstance().getSession().getDelivery();
            delivery.loginAccount(CoreManager.getInstance().getRestaurantId(), new CartItem(email, pass), true, new RestaurantService.AccountListener()
            {
               @Override
               public void onAccountSuccess(CartItem account)
               {
                  // A null account and an unflagged account are both treated as a rejected login
                  // rather than a success.
                  if (account != null && account.isFlagged())
                  {
                     CoreManager.getInstance().getSession().getPromotions().reset();
                     // Promotions are reset before the account is applied to the session. The
                     // callback then gets the session cart, no order-history callback and no
                     // name-confirmation request, so LoginResultHandler goes straight to finishing
                     // the login.
                     delivery.handleAccountLogin(account, true, AuthMode.LOGIN, true);
                     loginCallback.onUserLoggedInSuccess(CoreManager.getInstance().getSession().getCart(), null, false);
                  }
                  else
                  {
                     // Marked retryable, so LoginResultHandler shows this exception's own message
                     // rather than a type-specific one.
                     loginCallback.onUserLoggedInError(new ApiException(ErrorType.AUTHENTICATION_ERROR, resources.getString(R.string.accounts_login_error))
                           .setRetryable(true));
                  }
               }

               @Override
               public void onAccountError(PaymentResult reason)
               {
                  // The failure detail and token from the PaymentResult are carried over into the
                  // ApiException passed to the login callback.
                  loginCallback.onUserLoggedInError(new ApiException(reason.getDetail(), reason.getToken()));
               }
            });
         }
         else
         {
            CoreManager.getInstance().getSession().getTotals().login(email, pass, loginCallback);
         }
         // Called right after the login request is issued within the same click, not from either
         // callback.
         if (progressListener != null)
         {
            progressListener.afterTrigger();
         }
         // Reached only for valid input, after the login has been started.
         onFormSubmitted();
      }
   }


   /**
    * Performs actions required after the form has been submitted and validated, such as transitioning to a new form.
    * By default, this method performs no actions (hence the empty body).
    */
   protected void onFormSubmitted()
   {
   }

}
