/*
 * Final checkout step showing what happened after an order was sent: a thank-you view, a payment
 * error view or a stock error view, chosen from keys in the bundle. setBundle adds the three views
 * and calls showScreen, which hides thank-you whenever APP_ERROR is present and shows either the
 * payment error or the stock list depending on STOCK_ISSUES. The error views call back through
 * CheckoutActionListener. retry shows loading and requests GET_CHECKOUT_RELOAD with this step as
 * listener; onSignalTriggered then clears the error keys, waits for the reload task, hides loading
 * and redraws with a fade. requestCVV and validateEmail open overlays in the activity content view
 * and each keeps a cancellation token source that destroy cancels. The checkout provider, which
 * showScreen and requestCVV need, arrives through a GET_CHECKOUT_PROVIDER signal requested in the
 * constructor.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuOption;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.checkout.CheckoutActionListener;
import com.evleto.android.core.ui.checkout.PaymentErrorView;
import com.evleto.android.core.ui.checkout.StocksErrorView;
import com.evleto.android.core.ui.checkout.ThankYouView;
import com.evleto.android.core.ui.checkout.hipwizard.auth.StandaloneValidationDialog;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentCloseContext;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCVVView;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCvvAdyenView;
import com.evleto.android.core.ui.widgets.container.CloseableCard;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CvvViewFactory;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.Completable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AfterSendOrderStep extends WizardStepView implements SignalBus.SignalListener, CheckoutActionListener, LoadingController {
	/**
	 * Bundle keys; the presence of APP_ERROR, not its value, marks a failed send, and STOCK_ISSUES
	 * holds a serializable list of string maps.
	 */
	public static final String APP_ERROR = "app_error";
	public static final String HAS_PAYMENT = "has_payment";
	public static final String PAYMENT_SUBTYPE_ERROR = "payment_subtype_error";
	public static final String STOCK_ISSUES = "stock_issues";
	public static final String ORDER_ID = "order_id";
	public static final String RESTAURANT_ID = "restaurant_id";
	public static final String IS_FAVORITE = "is_favorite";

	private ThankYouView thankYouView;
	private PaymentErrorView paymentErrorView;
	private StocksErrorView menuStocksErrorView;
	private CloseableCard paymentsCVVView;
	private CheckoutConfigurationProvider checkoutConfigurationProvider;
	/**
	 * One token source per CVV request and one per validation resend; each new request cancels the
	 * previous source before replacing it.
	 */
	private CancellationTokenSource cancellationTokenSource;
	private StandaloneValidationDialog validationContainer;
	private CancellationTokenSource ctsValidate;

	public AfterSendOrderStep(Context context) {
		this(context, null);
	}

	public AfterSendOrderStep(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AfterSendOrderStep(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The provider is stored from the signal callback; showScreen and requestCVV dereference
		// it, so both rely on it having been delivered first.
		getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
			@Override
			public void onSignalTriggered(EventType signalType, Object... data) {
				checkoutConfigurationProvider = (CheckoutConfigurationProvider) data[0];
			}
		});
	}

	@Override
	public void setBundle(Bundle bundle) {
		super.setBundle(bundle);

		// Creates the three outcome views; showScreen then sets which one is visible, and this
		// first display uses no fade.
		thankYouView = new ThankYouView(getContext());
		addView(thankYouView);

		paymentErrorView = new PaymentErrorView(getContext());
		addView(paymentErrorView);

		menuStocksErrorView = new StocksErrorView(getContext());
		addView(menuStocksErrorView);

		showScreen(false);
	}

	@Override
	public void onSignalTriggered(EventType signalType, Object... data) {
		// Only reload results are handled here. The error keys are removed before waiting, so the
		// redraw takes the thank-you path. continueWith runs whether the task succeeded, failed or
		// was cancelled.
		if (signalType == EventType.GET_CHECKOUT_RELOAD) {
			clearBundle();
			((Task<String>) data[0]).continueWith(new Continuation<String, Void>() {
				@Override
				public Void then(Task<String> task) {
					hideLoading(null);
					showScreen(true);
					return null;
				}
			});
		}
	}

	@Override
	public void rate() {
		getSandBox().getSignalBus().fire(EventType.CHECKOUT_RATE);
	}

	public void share() {
		getSandBox().getSignalBus().fire(EventType.CHECKOUT_SHARE);
	}

	public void contactUs() {
		getSandBox().getSignalBus().fire(EventType.CHECKOUT_CALL);
	}

	@Override
	public void retry() {
		// Ignores retries while the payment error view is already loading, so one reload runs at a
		// time.
		if (!paymentErrorView.isLoading()) {
			showLoading();
			getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_RELOAD, this);
		}
	}

	@Override
	public void requestCVV() {
		// Cancels the token of any earlier CVV request before creating the next overlay.
		if (cancellationTokenSource != null)
			cancellationTokenSource.cancel();
		cancellationTokenSource = new CancellationTokenSource();

		paymentsCVVView = CvvViewFactory.createCvvView(getContext(), (ViewGroup) getRootView().findViewById(android.R.id.content), checkoutConfigurationProvider.getActivity(),
				getSandBox().getPaymentManager(), getSandBox().getPrimaryOrder().getId(),
				checkoutConfigurationProvider.getPaymentMethod(),
				new PaymentsCVVView.CVVNonceInterface() {
					// Each callback caches the card token or the encrypted code on the payment
					// manager, closes the overlay and calls retry to reload checkout.
					@Override
					public void onCVVNonce(CardDetails cd, String nonce) {
						getSandBox().getPaymentManager().cacheCardToken(cd, nonce);
						paymentsCVVView.close(new PaymentCloseContext(true, true, false));
						paymentsCVVView = null;
						AfterSendOrderStep.this.retry();
					}
				},
				new PaymentsCvvAdyenView.CvvEncryptedInterface() {
					@Override
					public void onCvvEncrypted(CardDetails cd, String nonce) {
						getSandBox().getPaymentManager().cacheCardCode(cd, nonce);
						paymentsCVVView.close(new PaymentCloseContext(true, true, false));
						paymentsCVVView = null;
						AfterSendOrderStep.this.retry();
					}
				},
				true, cancellationTokenSource.getToken()
		);
	}

	@Override
	public void backToCart() {
		getSandBox().getSignalBus().fire(EventType.CART_RESET);
	}

	public void toggleFavorite(boolean isFavorite) {
		getSandBox().getSignalBus().trigger(EventType.CHECKOUT_TOGGLE_FAVORITE, isFavorite);
	}

	@Override
	public void validateEmail() {
		if (ctsValidate != null)
			ctsValidate.cancel();
		ctsValidate = new CancellationTokenSource();

		getSandBox().getAccountManager().resendValidationCode(ctsValidate.getToken())
				.continueWith(new Continuation<Boolean, Void>() {
					@Override
					public Void then(Task<Boolean> task) {
						// Success shows the validation dialog as not failed; an ABUSE_ERROR shows
						// it failed with no message; any other error shows it failed with the
						// error message; a cancelled task shows nothing.
						if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
							showValidation(false, null);
						} else if (task.isFaulted() && task.getError() != null) {
							if (task.getError() instanceof ApiException &&
									((ApiException) task.getError()).getErrorType() == ErrorType.ABUSE_ERROR) {
								showValidation(true, null);
							} else {
								showValidation(true, task.getError().getMessage());
							}
						}

						return null;
					}
				});
	}

	private void showScreen(boolean transition) {
		// Seated orders are treated as group orders by the stock error view.
		boolean groupOrder = checkoutConfigurationProvider.getOrder().isSeated();

		if (bundle.containsKey(AfterSendOrderStep.APP_ERROR)) {
			thankYouView.setVisibility(GONE);

			if (!bundle.containsKey(AfterSendOrderStep.STOCK_ISSUES)) {
				paymentErrorView.setVisibility(VISIBLE);
				menuStocksErrorView.setVisibility(GONE);
				paymentErrorView.showPaymentError(
						bundle.getBoolean(AfterSendOrderStep.HAS_PAYMENT),
						bundle.getString(AfterSendOrderStep.APP_ERROR),
						bundle.getInt(AfterSendOrderStep.PAYMENT_SUBTYPE_ERROR),
						this);
			} else {

				// On a redraw after reload the payment view fades out before being hidden; on the
				// first display it is hidden at once.
				if (transition) {
					paymentErrorView.animate()
							.alpha(0f)
							.setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime))
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									paymentErrorView.setVisibility(GONE);
								}
							})
							.start();
				} else {
					paymentErrorView.setVisibility(GONE);
				}

				menuStocksErrorView.setVisibility(VISIBLE);
				final FormattedStocks fs = getFormattedStocks((List<Map<String, String>>) bundle.getSerializable(AfterSendOrderStep.STOCK_ISSUES));
				menuStocksErrorView.showStocksError(fs.text, fs.itemCount, fs.matchedCount, groupOrder, this);
			}
		} else {
			AnalyticsTracker.getInstance().trackScreenOpened("order_confirmation", "Order sent");
			thankYouView.setVisibility(VISIBLE);

			if (transition) {
				paymentErrorView.animate()
						.alpha(0f)
						.setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime))
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								paymentErrorView.setVisibility(GONE);
							}
						})
						.start();
			} else {
				paymentErrorView.setVisibility(GONE);
			}

			menuStocksErrorView.setVisibility(GONE);
			// The validation prompt is offered only when the user's email is set and not yet
			// validated.
			thankYouView.showThankYou(bundle.getString(ORDER_ID), bundle.getString(RESTAURANT_ID), this, shouldShowValidation());
		}

	}

	/**
	 * Removes only the error keys; ORDER_ID, RESTAURANT_ID and IS_FAVORITE stay so the thank-you
	 * view can still show the order.
	 */
	private void clearBundle() {
		bundle.remove(AfterSendOrderStep.APP_ERROR);
		bundle.remove(AfterSendOrderStep.STOCK_ISSUES);
		bundle.remove(AfterSendOrderStep.HAS_PAYMENT);
		bundle.remove(AfterSendOrderStep.PAYMENT_SUBTYPE_ERROR);
	}

	private boolean shouldShowValidation() {
		return (getSandBox().getUser().isEmailValidated() == false && !TextUtils.isEmpty(getSandBox().getUser().getEmail()));
	}

	@Override
	public void showLoading() {
		paymentErrorView.showLoading();
	}

	@Override
	public void hideLoading(Runnable onEnd) {
		paymentErrorView.hideLoading(onEnd);
	}

	public boolean isLoading() {
		return paymentErrorView.isLoading();
	}

	@Override
	public void destroy() {
		super.destroy();

		if (cancellationTokenSource != null)
			cancellationTokenSource.cancel();
		if (ctsValidate != null)
			ctsValidate.cancel();

		clearBundle();
	}

	/**
	 * Builds the text for the stock error view. With more than one seat it lists each seat whose
	 * order lines contain a reported item; otherwise it lists the reported menu items, as "option
	 * (item)" when the option resolves.
	 */
	private FormattedStocks getFormattedStocks(List<Map<String, String>> stocks) {
		FormattedStocks fs = new FormattedStocks();
		String text = "";

		Menu menu = getSandBox().getMenu();
		List<UserAccount> orders = (getSandBox().getGroupOrder() != null) ? getSandBox().getGroupOrder().getAllSeats() : new ArrayList<UserAccount>();
		List<UserAccount> matchingOrders = new ArrayList<>();

		for (Map<String, String> stock : stocks) {
			String itemId = stock.get("itemId");
			String optionSetId = stock.get("optionSetId");
			String optionId = stock.get("optionId");

			String optionAliasId = stock.get("optionSetAliasId");

			boolean itemAdded = false;

			// Entries without an item id add no text but still count in itemCount.
			if (TextUtils.isEmpty(itemId))
				continue;

			// A group order with a single seat, or none, takes the single-order path.
			if (orders.size() > 1) { //group order
				for (UserAccount order : orders) {
					for (OrderLine orderLine : order.getOrderLines()) {
						if (itemId.equals(orderLine.getMenuItem().getId()) == false &&
								itemId.equals(orderLine.getMenuItem().getKey()) == false)
							continue;

						if (!matchingOrders.contains(order))
							matchingOrders.add(order);

						// Stops at the first matching line of a seat, and the contains check keeps
						// each seat once across all entries.
						break;
					}
				}
			} else { //single order
				MenuItem2 item = menu.findItem(itemId);

				if (item != null) {

					if (!TextUtils.isEmpty(optionSetId) && !TextUtils.isEmpty(optionId)) {
						ModifierGroup mg = item.findModifierGroup(optionSetId);
						// A non-numeric option id keeps -1, which skips the option lookup and
						// falls back to the plain item name.
						int intOptionId = -1;
						try {
							intOptionId = Integer.parseInt(optionId);
						} catch (Exception e) {
							// a non-numeric option id leaves -1
						}

						// When the option set id is not found on the item, the alias id is tried
						// instead.
						if (mg == null)
							mg = item.findModifierGroup(optionAliasId);

						if (mg != null && intOptionId > -1) {
							MenuOption mo = mg.findChoice(intOptionId);

							if (mo != null) {
								itemAdded = true;

								// Lines are joined with newlines; for example an option Large on
								// Pizza followed by a plain Cola gives "Large (Pizza)\nCola".
								text += (!text.equals("") ? "\n" : "") + mo.getName() + " (" + item.getName() + ")";
							}
						}
					}

					// An item not found in the menu adds nothing.
					if (!itemAdded)
						text += (!text.equals("") ? "\n" : "") + item.getName();
				}
			}

		}

		// Seat names are appended after any item lines; on the group path no item lines are added,
		// so the text is just seat names.
		for (UserAccount matchingOrder : matchingOrders) {
			text += (!text.equals("") ? "\n" : "") + matchingOrder.getName();
		}

		// itemCount counts every reported entry while matchedCount counts the distinct matched
		// seats; three entries matching two seats give 3 and 2.
		fs.itemCount = stocks.size();
		fs.matchedCount = matchingOrders.size();
		fs.text = text;
		return fs;
	}

	private void showValidation(boolean failed, String message) {
		// Each call replaces the dialog; both finishing and closing refresh the thank-you email
		// flag from the current user and clear the reference.
		validationContainer = new StandaloneValidationDialog(getContext(), failed, message);
		validationContainer.show((ViewGroup) getRootView().findViewById(android.R.id.content));
		validationContainer.setDoneInterface(new Completable() {
			@Override
			public void done() {
				thankYouView.setEmailValidation(!getSandBox().getUser().isEmailValidated());
				validationContainer.close();
				validationContainer = null;
			}
		});
		validationContainer.addOnCloseListener(new BaseDialog.OnCloseListener() {
			@Override
			public void onClose() {
				thankYouView.setEmailValidation(!getSandBox().getUser().isEmailValidated());
				validationContainer = null;
			}
		});
	}

	/**
	 * Result of getFormattedStocks: the joined text plus the entry and matched-seat counts.
	 */
	class FormattedStocks {
		int itemCount, matchedCount;
		String text;
	}
}
