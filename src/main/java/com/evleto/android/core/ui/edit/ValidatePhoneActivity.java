/*
 * Screen where the user types the code sent to the number in the PhoneToValidate extra. Once the
 * inputs are filled, the code is sent through DataLoaders with a proxied callback; success
 * finishes, and failure clears the inputs and shows a message in the loading view. A not-received
 * button offers resending, going back to change the number, or skipping, which stores the phone
 * and a flag in preferences. retryCount is shared by the error handler and the input listener: it
 * limits the invalid-key dialog to repeat failures and keeps the button hidden after the first.
 */
package com.evleto.android.core.ui.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.DataLoaders;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.ui.widgets.ViewWithLoading;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.form.InputsListener;
import com.evleto.android.core.ui.widgets.form.MultipleInputsView;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * Activity to validate a phone number with the 4 digit code the user enters.
 */
public class ValidatePhoneActivity extends BaseEditActivity
{
	private MultipleInputsView inputView;
	private CustomButton notReceivedButton;
	private ViewWithLoading loadingView;
	private CheckoutService.PhoneValidationListener validationCall;
	/**
	 * Starts at 0 and is raised to 1 by the first canRetry call, never higher, so it only records
	 * whether a failure has been counted.
	 */
	private int retryCount;
	
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		
		// The window background takes its color from the style held by CoreManager's analytics
		// object.
		getWindow().setBackgroundDrawable(new ColorDrawable(CoreManager.getInstance().getAnalytics().getStyle().getBackgroundColor()));
		
		// configureToolbar is empty here, so the action bar shows a centred title view instead of
		// the cancel/save bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(getLayoutInflater().inflate(R.layout.title_centered, null),
		new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
		TextView view = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tc_title);
		view.setText(getString(R.string.profileInfo_codeTitle));
		
		addContent(LayoutInflater.from(this).inflate(R.layout.validate_phone_activity, null, false));
		
		notReceivedButton = (CustomButton) findViewById(R.id.vpe_not_received);
		inputView = (MultipleInputsView) findViewById(R.id.vpe_number);
		loadingView = (ViewWithLoading) findViewById(R.id.vpe_loading_view);
		
		notReceivedButton.setOnClickListener(new DebouncedClickListener()
		{
			
			@Override
			protected void doOnClick(View v)
			{
				CharSequence[] notReceivedOptions = new CharSequence[]
				{ getString(R.string.phone_mobile_validation_notReceivedKey_sendAgain),
				getString(R.string.phone_mobile_validation_notReceivedKey_changeNumber),
				getString(R.string.phone_mobile_validation_notReceivedKey_skipValidation),
				getString(R.string.misc_cancel) };
				
				// Read at click time; an empty or missing number skips the resend request in case
				// 0.
				final String phone = getIntent().getStringExtra("PhoneToValidate");
				AlertDialog.Builder pickDialog = new AlertDialog.Builder(ValidatePhoneActivity.this);
				pickDialog.setItems(notReceivedOptions, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int pos)
					{
						// Positions follow notReceivedOptions; position 3, cancel, matches no case
						// and only dismisses.
						switch (pos)
						{
							// Send again
							case 0:
							{
								inputView.clearInputs();
								notReceivedButton.setVisibility(View.GONE);
								if (!TextUtils.isEmpty(phone))
								{
									DataLoaders.loadSimple(phone, new CheckoutService.PhoneRegistrationCallback()
									{
										@Override
										public void onPhoneRegistrationSuccess()
										{
										}
										
										@Override
										public void onPhoneRegistrationError()
										{
											notReceivedButton.setVisibility(View.VISIBLE);
										}
									});
								}
							}
								break;
							// Enter new phone
							case 1:
							{
								finish();
							}
								break;
							// Skip validation
							case 2:
							{
								// Skipping stores the number under PhoneTryToValidate and sets
								// TryToValidate before leaving.
								CoreManager.putStringPref("PhoneTryToValidate", phone);
								CoreManager.putBooleanPref("TryToValidate", true);
								finish();
							}
								break;
						}
						
						dialog.dismiss();
					}
				});
				
				AlertDialog confirmationDialog = pickDialog.create();
				confirmationDialog.show();
			}
		});
		
		inputView.setMultipleInputsListener(new InputsListener()
		{
			
			@Override
			public void onInputsFilled(String code)
			{
				loadingView.showLoading();
				
				CheckoutService.PhoneValidationCallback callback = new CheckoutService.PhoneValidationCallback()
				{
					
					@Override
					public void onPhoneValidationSuccess()
					{
						finish();
					}
					
					@Override
					public void onPhoneValidationError(ApiException exception)
					{
						inputView.clearInputs();
						notReceivedButton.setVisibility(View.GONE);
						
						String message = getResources().getString(R.string.phone_mobile_validation_incorrectKey_message);
						
						// A server communication error swaps the incorrect-key text for a
						// server-down message; the inputs are cleared either way.
						if (exception != null && exception.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR)
						{
							message = getResources().getString(R.string.error_serverDown);
						}
						loadingView.showMessage(message);
						
						// The dialog shows only with no exception and when canRetry reports a
						// repeat: the first such failure is just counted, and the second and later
						// show it.
						if (exception == null && canRetry())
						{
							showInvalidKeyDialog();
						}
					}
				};
				
				// A previous validation proxy is cancelled before CallbackProxy.create wraps the
				// new callback as a PhoneValidationListener.
				if (validationCall != null)
				{
					validationCall.setCancel();
				}
				validationCall = CallbackProxy.create(callback, CheckoutService.PhoneValidationListener.class);
				
				DataLoaders.loadWithContext(ValidatePhoneActivity.this, "", code, validationCall);
			}
			
			@Override
			public void onInputsChanged(String value)
			{
				// The button hides when the trimmed value is four characters long or once a
				// failure has been counted. With 3 digits it shows at retryCount 0 and stays
				// hidden at retryCount 1.
				if (value.trim().length() == 4 || retryCount > 0)
				{
					notReceivedButton.setVisibility(View.GONE);
				}
				else
				{
					notReceivedButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * With retryCount 0 it becomes 1 and returns false; with retryCount 1 it stays 1 and returns
	 * true.
	 */
	private boolean canRetry()
	{
		if (retryCount < 1)
		{
			retryCount++;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Outside taps and back are disabled, so only its buttons close it. The first listener cancels
	 * the current validation proxy and hides the keyboard; the second does nothing.
	 */
	private void showInvalidKeyDialog()
	{
		ConfirmDialog dialog = new ConfirmDialog(ValidatePhoneActivity.this, R.string.app_name,
		R.string.phone_mobile_validation_invalidKey_message,
		R.string.misc_cancel, R.string.misc_ok, new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (validationCall != null)
				{
					validationCall.setCancel();
				}
				
				hideKeyboard();
			}
		}, new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Uses the application's input method service with the code inputs' window token.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) CoreManager.getInstance().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
	}
	
	/**
	 * Left empty so the base cancel/save bar is never built; onCreate sets up its own centred
	 * title.
	 */
	@Override
	protected void configureToolbar()
	{
	}
	
	@Override
	protected void shouldRestartApp()
	{
	}
	
	@Override
	protected void onCancel()
	{
	}
	
}
