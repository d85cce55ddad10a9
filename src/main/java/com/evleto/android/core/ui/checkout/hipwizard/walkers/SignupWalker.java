/*
 * Runs a one-step walker that collects name, email and password to create an account during
 * checkout. The constructor writes the prefilled name and email into the shared bundle, and the
 * single SignupWalkerStep reads them back in setData. configure waits for the signal bus to
 * deliver an Activity, then wires the signup button to an AccountCreateListener whose
 * LoginResultHandler reports back through update. update clears the loading state and, when the
 * result's getLoginRequired is true, finishes the step, which leads to onFinished and the
 * Completable callback.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.login.AccountCreateListener;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.ui.login.LoginResultHandler;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepView;
import com.lormevo.android.widgets.walker.StepWalker;

public class SignupWalker extends StepWalker {

	/**
	 * Bundle keys shared by the walker constructor and the step: a boolean that turns on
	 * validation in AccountCreateListener, and the prefill values for the name and email fields.
	 */
	public static final String SIGNUP_WITH_VALIDATION = "signup_with_validation";
	public static final String SIGNUP_NAME = "signup_name";
	public static final String SIGNUP_EMAIL = "signup_email";
	private Completable doneInterface;

	public static class SignupWalkerStep extends StepView implements Updatable {
		private EditText txName;
		private EditText txEmail;
		private EditText txPassword;
		private CustomButton btnSignup;
		/**
		 * True while the button shows its loading animation, so showLoading and hideLoading never
		 * start or stop it twice.
		 */
		private boolean loading;

		public SignupWalkerStep(Context context) {
			this(context, null);
		}

		public SignupWalkerStep(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public SignupWalkerStep(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			LayoutInflater.from(context).inflate(R.layout.ckt_signup, this);

			txName = findViewById(R.id.cs_name);
			txEmail = findViewById(R.id.cs_email);
			txPassword = findViewById(R.id.cs_password);
			btnSignup = findViewById(R.id.cs_done);

			((TextView)findViewById(R.id.cs_title)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
			txName.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
			txEmail.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
			txPassword.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
			btnSignup.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
			btnSignup.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
		}

		@Override
		public void configure() {
			final Bundle data = getData();
			// A trigger listener is built only when the bundle has WithLoadingState set; otherwise
			// null is passed on and the button never enters the loading state.
			final TriggerListener actionTriggerAware = (data != null && data.getBoolean("WithLoadingState")) ? new TriggerListener() {
				@Override
				public void beforeTrigger() {
					showLoading();
				}

				@Override
				public void afterTrigger() {
				}
			} : null;
			SignalBus.SignalListener moderator = new SignalBus.SignalListener() {
				@Override
				public void onSignalTriggered(EventType event, Object... data) {
					// Inside this listener, data is the signal payload and shadows the bundle; its
					// first element must be the Activity that LoginResultHandler needs. The click
					// listener is attached only once this signal arrives, so the button does
					// nothing before then.
					switch (event) {
					case ACTIVITY_PROVIDER:
						btnSignup.setOnClickListener(new AccountCreateListener(
								txEmail, txPassword, txName, getData().getBoolean(SIGNUP_WITH_VALIDATION, false),
								new LoginResultHandler((Activity) data[0], SignupWalkerStep.this, false), actionTriggerAware));
						break;
					}
				}
			};
			CoreManager.getInstance().getSession().getSignalBus().requestSignal(EventType.ACTIVITY_PROVIDER, moderator);
		}

		private void showLoading() {
			if (!loading) {
				btnSignup.setEnabled(false);
				TextLoadingHelper.INSTANCE.startLoading(btnSignup, true, false, null);
				loading = true;
			}
		}

		private void hideLoading() {
			if (loading) {
				TextLoadingHelper.INSTANCE.stopLoading(btnSignup);
				btnSignup.setEnabled(true);
				loading = false;
			}
		}

		@Override
		public void setData(Bundle data) {
			super.setData(data);
			// Needs a non-null bundle; with the walker constructor it holds the name and email
			// written there, which may themselves be null.
			txName.setText(data.getString(SIGNUP_NAME));
			txEmail.setText(data.getString(SIGNUP_EMAIL));
		}

		@Override
		public void update(Object updated) {
			hideLoading();

			// The update object must be a LoginLaunchConfig, or the cast fails. Loading is cleared
			// first so the button is usable again even when the step stays open.
			if (((LoginActivity.LoginLaunchConfig) updated).getLoginRequired()) {
				CoreUtils.hideKeyboard(SignupWalkerStep.this);
				onDone();
			}
		}
	}

	public SignupWalker(Completable doneInterface, String email, String name, ViewGroup container, Bundle data) {
		super(null, container, data);
		this.doneInterface = doneInterface;
		// The caller's bundle is written to directly, so it must not be null, and these keys
		// replace any existing name or email entries.
		data.putString(SIGNUP_NAME, name);
		data.putString(SIGNUP_EMAIL, email);
		Builder builder = new Builder();
		builder.addStep(SignupWalkerStep.class,false);
		setSteps(builder.getSteps());
	}

	@Override
	public void onFinished() {
		super.onFinished();

		// With a null doneInterface, finishing runs only the base walker behaviour.
		if (doneInterface != null) {
			doneInterface.done();
		}
	}
}
