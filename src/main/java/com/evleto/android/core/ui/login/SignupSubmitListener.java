/*
 * Validates a new password and its confirmation, then asks the session service to reset the
 * password using the email and validation code read from ValidationSource at click time. On each
 * submission the submitter callback is wrapped in a cancelable proxy, and the previous wrapper is
 * marked cancelled first. The optional TriggerListener brackets the request.
 */
package com.evleto.android.core.ui.login;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class SignupSubmitListener extends DebouncedClickListener {

	private SessionService.CancelableResetCallback cancelHandle;
	private EditText passwordField;
	private EditText confirmField;
	private SessionService.ResetPasswordCallback submitter;
	private ValidationSource validationSource;
	private TriggerListener progressCallback;

	public interface ValidationSource {

		/**
		 * user's email
		 *
		 * @return string email address
		 */
		String getEmail();

		/**
		 * registration validation code
		 *
		 * @return string code
		 */
		String getValidationCode();
	}

	public SignupSubmitListener(EditText passwordField, EditText confirmField, SessionService.ResetPasswordCallback submitter, ValidationSource source, TriggerListener callback)
	{
		this.passwordField = passwordField;
		this.confirmField = confirmField;
		this.submitter = submitter;
		this.validationSource = source;
		this.progressCallback = callback;
	}

	@Override
	protected void doOnClick(View v)
	{
		boolean valid = true;

		String firstPass = passwordField.getText().toString();
		Resources res = CoreManager.getInstance().getApplication().getResources();
		// Errors are only set here, never cleared, and all three checks run so that several
		// problems show at once.
		if (TextUtils.isEmpty(firstPass.trim())) {
			passwordField.setError(res.getString(R.string.error_requiredField));
			valid = false;
		}
		String secondPass = confirmField.getText().toString();
		if (TextUtils.isEmpty(secondPass.trim())) {
			confirmField.setError(res.getString(R.string.error_requiredField));
			valid = false;
		}

		// The strings are compared untrimmed, so the same text with different surrounding spaces
		// is a mismatch. An empty confirmation after a filled password ends up showing the
		// mismatch message instead of the required-field one.
		if (!firstPass.equals(secondPass)) {
			confirmField.setError(res.getString(R.string.error_lormevo_form_password_mismatch));
			valid = false;
		}

		if (valid) {
			// The earlier wrapper is marked cancelled before a new one wraps the same submitter.
			if (cancelHandle != null)
				cancelHandle.setCancel();

			cancelHandle = CallbackProxy.wrap(submitter, SessionService.CancelableResetCallback.class);

			if (progressCallback != null)
				progressCallback.beforeTrigger();

			CoreManager.getInstance().getSession().getSessionService().resetPassword(validationSource.getEmail(), validationSource.getValidationCode(), firstPass, cancelHandle);

			if (progressCallback != null)
				progressCallback.afterTrigger();
		}
	}
}
