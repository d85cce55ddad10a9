/*
 * A settings panel that shows either a logged-in or a logged-out section, depending on the
 * session's UserInfo, and wires the login, signup, Facebook, logout and validate buttons.
 * onFinishInflate builds both sections, looks up their views and calls setupButtons, which in turn
 * calls updateAccountState. setActivity must be called before a button is clicked, because most
 * click handlers start activities and dialogs from the stored activity. The validate button runs a
 * cancellable request to resend a validation code and then opens a StandaloneValidationDialog,
 * which is kept in authWizard until it finishes or closes.
 */
package com.evleto.android.core.ui.login;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.checkout.hipwizard.auth.StandaloneValidationDialog;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.Arrays;

public class LoginAccountView extends LinearLayout {

	/**
	 * Set through setActivity and null until then; the logout, Facebook, signup and login handlers
	 * all use it.
	 */
	private Activity         activity;

	private CustomButton     facebookButton;
	private CustomButton     lormevoButton;
	private CustomButton     signupButton;
	private CustomButton     validateButton;
	private View             loggedInPanel;
	private View             loggedOutPanel;
	private ImageView        iconView;
	private TextView         emailText;

	/**
	 * Non-null only while the validation dialog is open; both its done and close callbacks clear
	 * it, and dismissWizard checks it.
	 */
	private StandaloneValidationDialog authWizard;

	/**
	 * Replaced on each validation run after the previous one is cancelled, so only the latest
	 * resend request remains live.
	 */
	private CancellationTokenSource pendingRequest = new CancellationTokenSource();

	public LoginAccountView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		// Both sections are inflated with attachToRoot false and added hidden, and
		// updateAccountState later makes exactly one of them visible. The findViewById calls below
		// can reach views in either section only because the sections are added to this layout
		// first.
		loggedInPanel = LayoutInflater.from(getContext()).inflate(R.layout.settings_loggedin_content, this, false);
		loggedInPanel.setVisibility(View.GONE);
		addView(loggedInPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		loggedOutPanel = LayoutInflater.from(getContext()).inflate(R.layout.settings_not_loggedin_content, this, false);
		loggedOutPanel.setVisibility(View.GONE);
		addView(loggedOutPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		emailText = findViewById(R.id.slic_email);
		emailText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

		iconView = findViewById(R.id.slic_icon);

		facebookButton = findViewById(R.id.sll_facebook_login);
		lormevoButton = findViewById(R.id.sll_lormevo_login);
		signupButton = findViewById(R.id.sll_signup);
		validateButton = findViewById(R.id.slic_validate);

		setupButtons();
	}

	/**
	 * Sets the activity from which the view is rendered
	 * @param activity The activity
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Returns the current session
	 * @return The sandbox
	 */
	private CheckoutScreen getSandBox()
	{
		return CoreManager.getInstance().getSession();
	}

	/**
	 * Sets up the buttons
	 */
	private void setupButtons()
	{
		// With a last accessed location, the Facebook login is hidden and the login button is
		// restyled with white, theme and outline colors and given the login label.
		if (CoreManager.getInstance().hasLastAccessedLocation()) {
			facebookButton.setVisibility(GONE);

			int white = getResources().getColor(R.color.white);
			int theme = getResources().getColor(R.color.main_color);
			int outlineColor = getResources().getColor(R.color.btn_border);
			lormevoButton.setTextColor(getResources().getColorStateList(R.color.black_white_selector));
			lormevoButton.animateBounds(white, theme, outlineColor, theme, getResources().getDimensionPixelSize(R.dimen.image_corner_radius), true);
			lormevoButton.setCustomText(R.string.settings_account_login);
		}
		if (CoreManager.getInstance().isDeviceRegistered())
			signupButton.setCustomText(R.string.settings_account_signup);

		updateAccountState();

		findViewById(R.id.slic_logout).setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void doOnClick(View v)
			{
				String message = getResources().getString(R.string.settings_logoutConfirm);

				// The confirmation text switches to the variant with selection when the primary
				// seat of the session's payment method has active items; a null order or seat
				// keeps the plain text.
				Order2 order = getSandBox().getPaymentMethod();
				if (order != null) {
					UserAccount account = order.getPrimarySeat();
					if (account != null && !account.getActiveItems().isEmpty())
						message = getResources().getString(R.string.settings_logoutConfirm_withSelection);
				}

				//
				// Displays a dialog, asking whether the user wishes to logout or not
				//
				new ConfirmDialog(activity,
						getResources().getString(R.string.app_name),
						message, getResources().getString(R.string.misc_cancel),
						getResources().getString(R.string.settings_account_logout),
						new OnClickListener() {
							@Override
							public void onClick(View v)
							{
								// With a location, only the saved addresses are cleared; otherwise
								// the session service logs out. The panels are refreshed before
								// LOGOUT is fired to listeners.
								if (CoreManager.getInstance().hasLastAccessedLocation())
									getSandBox().getRestaurantService().clearSavedAddresses();
								else
									getSandBox().getSessionService().logout();
								updateAccountState();
								//
								// Notifies the listeners about the logout
								//
								getSandBox().getConfig().fire(EventType.LOGOUT);
							}
						},
						new OnClickListener() {
							@Override
							public void onClick(View v)
							{
								//
								// Do nothing...
								//
							}
						}).show();
			}
		});

		facebookButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void doOnClick(View v)
			{
				// Listeners are told that a Facebook login is starting before the Facebook
				// LoginManager asks for public profile and email read permissions.
				getSandBox().getConfig().fire(EventType.FACEBOOK_LOGIN_STARTING);
				LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
			}
		});

		signupButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void doOnClick(View v)
			{
				// Both account buttons open LoginActivity with the up-down transition; the
				// startWithLogin extra chooses between its signup walker (false here) and its
				// login walker (true below).
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.putExtra("startWithLogin", false);
				TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
				TransitionHelper.INSTANCE.putExitAnimation(intent, Transition.UP_DOWN);
				activity.startActivity(intent);
			}
		});

		lormevoButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void doOnClick(View v)
			{
				Intent intent = new Intent(activity, LoginActivity.class);
				TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
				TransitionHelper.INSTANCE.putExitAnimation(intent, Transition.UP_DOWN);
				intent.putExtra("startWithLogin", true);
				intent.putExtra("FromSettings", true);
				activity.startActivity(intent);
			}
		});

		validateButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void doOnClick(View v)
			{
				runValidation();
			}
		});
	}

	/**
	 * dismises the validation wizard
	 * @return true if the wizard was disissed, false otherwise
	 */
	public boolean dismissWizard()
	{
		if (authWizard != null) {
			authWizard.close();
			return true;
		}
		return false;
	}

	/**
	 * Updates the current account buttons state
	 */
	public void updateAccountState()
	{
		// There are three states. With tokens, the full logged-in section shows, with its icon
		// hidden when a restaurant is selected and the validate button hidden when isNewsletter is
		// true. With only an account, the logged-in section shows without the icon or the validate
		// button. Otherwise, including a null UserInfo, the logged-out section shows.
		UserInfo info = CoreManager.getInstance().getSession().getUserInfo();
		if (info != null && info.hasTokens() ) {
			emailText.setText(info.getCompany());
			if (CoreManager.getInstance().hasRestaurantSelected())
				iconView.setVisibility(GONE);
			else
				iconView.setImageResource(info.isFacebookLogin() ? R.drawable.ua_login_facebook : R.drawable.ua_login_lormevo);
			if (info.isNewsletter())
				validateButton.setVisibility(GONE);
			else
				validateButton.setVisibility(VISIBLE);
			loggedInPanel.setVisibility(View.VISIBLE);
			loggedOutPanel.setVisibility(View.GONE);
		}
		else if (info != null && info.hasAccount()) {
			emailText.setText(info.getCompany());
			loggedInPanel.setVisibility(View.VISIBLE);
			loggedOutPanel.setVisibility(View.GONE);
            iconView.setVisibility(GONE);
            validateButton.setVisibility(GONE);
		}
		else {
			loggedOutPanel.setVisibility(View.VISIBLE);
			loggedInPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the validation of the user's account
	 */
	private void runValidation()
	{
		// Cancelling the previous token before creating a new one means a second tap abandons the
		// earlier request; the button stays disabled and loading until the continuation runs.
		pendingRequest.cancel();
		pendingRequest = new CancellationTokenSource();
		validateButton.setEnabled(false);
		TextLoadingHelper.INSTANCE.startLoading(validateButton, false, true, null);
		getSandBox().getSessionService().resendValidationCode(pendingRequest.getToken()).continueWith(new Continuation<Boolean, Void>() {
			@Override
			public Void then(Task<Boolean> task)
			{
				// The button is restored on every outcome, including cancellation, before the
				// result is inspected.
				validateButton.setEnabled(true);
				TextLoadingHelper.INSTANCE.stopLoading(validateButton);
				// finished without an error and without being cancelled
				if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
					showWizard(false, null);
				}
				else if (task.isFaulted()){
					if (task.getError() != null) {
						if (task.getError() instanceof ApiException && ((ApiException) task.getError()).getErrorType() == ErrorType.ABUSE_ERROR)
							showWizard(true, null);
						else
							showWizard(true, task.getError().getMessage());
					}
				}

				return null;
			}
		});
	}

	/**
	 * Creates the validation dialog and shows it
	 * @param resend true if resending is required
	 * @param cancelError error message of the failed request, or null
	 */
	private void showWizard(boolean resend, String cancelError)
	{
		// The dialog is attached to the window's content view, found from this view's root.
		authWizard = new StandaloneValidationDialog(getContext(), resend, cancelError);
		authWizard.show((ViewGroup) getRootView().findViewById(android.R.id.content));
		authWizard.setDoneInterface(new Completable() {
			@Override
			public void done()
			{
				// The panels are refreshed from the session before the dialog is closed and
				// released.
				updateAccountState();
				authWizard.close();
				authWizard = null;
			}
		});
		authWizard.addOnCloseListener(new BaseDialog.OnCloseListener() {
			@Override
			public void onClose()
			{
				authWizard = null;
			}
		});
	}
}
