/*
 * Handles a debounced click on a signup form: it checks that the name, password and email fields
 * are filled and that the email is well formed, then creates the account. When CoreManager reports
 * a last accessed location, the request goes through the session's RestaurantService, and its
 * result is turned into calls on the LoginCallback. Otherwise SessionService.signup receives the
 * callback directly. The optional TriggerListener is notified before and after the request is
 * issued, and onSubmitted runs last as a hook for subclasses.
 */
package com.evleto.android.core.ui.login;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.utils.CurrencySymbols;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class AccountCreateListener extends DebouncedClickListener {

	private EditText passwordField;
	private EditText emailField;
	private EditText nameField;
	/**
	 * Passed unchanged to SessionService.signup; the restaurant path does not use it.
	 */
	private boolean signupFlag;
	private SessionService.LoginCallback callback;
	private TriggerListener progressCallback;

	public AccountCreateListener(EditText emailField, EditText passwordField, EditText nameField, boolean signupFlag, SessionService.LoginCallback callback, TriggerListener progressCallback)
	{
		this.emailField = emailField;
		this.passwordField = passwordField;
		this.nameField = nameField;
		this.signupFlag = signupFlag;
		this.callback = callback;
		this.progressCallback = progressCallback;
	}

	@Override
	protected void doOnClick(View v)
	{
		boolean valid = true;

		final String password = passwordField.getText().toString();
		String name = nameField.getText().toString();
		final String email = emailField.getText().toString();

		final Resources res = CoreManager.getInstance().getApplication().getResources();
		// Each field sets or clears its own error instead of returning early, so one click marks
		// every empty field at once; whitespace-only input counts as empty.
		if (TextUtils.isEmpty(name.trim())) {
			nameField.setError(res.getString(R.string.error_requiredField));
			valid = false;
		}
		else {
			nameField.setError(null);
		}

		if (TextUtils.isEmpty(password.trim())) {
			passwordField.setError(res.getString(R.string.error_requiredField));
			valid = false;
		}
		else {
			passwordField.setError(null);
		}

		if (TextUtils.isEmpty(email.trim())) {
			emailField.setError(res.getString(R.string.error_requiredField));
			valid = false;
		}
		else {
			emailField.setError(null);
		}

		if (valid) {
			// The format check runs only after all three fields have passed, so an empty email
			// never shows the invalid-email error.
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() && !TextUtils.isEmpty(email)) {
				emailField.setError(res.getString(R.string.accounts_signup_invalidEmail));
			}
			else {
				//
				// Valid parameters, creates account
				//
				Pair<String, String> names = CurrencySymbols.splitAmountAndCurrency(name);

				if (progressCallback != null)
					progressCallback.beforeTrigger();

				if (CoreManager.getInstance().hasLastAccessedLocation()) {

					final RestaurantService restaurantService = CoreManager.getInstance().getSession().getRestaurantService();

					restaurantService.createAccount(CoreManager.getInstance().getRestaurantId(), new CartItem(names.first, names.second, email, password), new RestaurantService.AccountListener() {
						@Override
						public void onAccountSuccess(CartItem account)
						{
							// A null or incomplete account is reported as a retryable
							// authentication error rather than a success.
							if (account != null && account.isComplete()) {

								// handleAccountLogin runs before the callback, which then reads
								// the user info from the session.
								restaurantService.handleAccountLogin(account, true, AuthMode.SIGNUP, true);

								callback.onUserLoggedInSuccess(CoreManager.getInstance().getSession().getUserInfo(), null, false);
							}
							else {
								callback.onUserLoggedInError(new ApiException(ErrorType.AUTHENTICATION_ERROR, res.getString(R.string.accounts_login_error)).setRetryable(true));
							}
						}

						@Override
						public void onAccountError(PaymentResult accountError)
						{
							ErrorType type = accountError.getDetail();
							String message = "";
							// Only these three error types get a message. For any other type the
							// message stays empty, so the exception below is marked not retryable.
							// For example, DUPLICATE_DATA yields the duplicate-account text with
							// retryable true.
							switch (type) {
							case PASSWORD_COMPLEXITY_ERROR:
								message = res.getString(R.string.accounts_shortPassword_error);
								break;
							case DUPLICATE_DATA:
								message = res.getString(R.string.accounts_duplicate_error);
								break;
							case THIRD_PARTY_ERROR:
								message = res.getString(R.string.accounts_signup_error);
								break;
							default:
								break;
							}

							callback.onUserLoggedInError(new ApiException(type, message).setRetryable(!message.isEmpty()));
						}
					});
				}
				else
					CoreManager.getInstance().getSession().getSessionService().signup(names.first, names.second, email, password, LoginProvider.EVLETO.toString(), signupFlag, callback);

				if (progressCallback != null)
					progressCallback.afterTrigger();
				// Empty here; subclasses override it to react once a request has been sent.
				onSubmitted();
			}
		}
	}

	protected void onSubmitted()
	{

	}
}
