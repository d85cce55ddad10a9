/*
 * Drives the payment-choice step of a checkout wizard. It loads the user's cards through the
 * checkout configuration provider, works out which options (cash, schedule, add card, saved cards)
 * the payments view should offer, and preselects one when the situation allows. Choosing a card
 * either stores it in the provider, opens an add-card flow or sends an anonymous user to log in;
 * choosing cash clears the card. Each kind of request has its own Bolts cancellation token source,
 * so starting a new request cancels the previous one of that kind. A signal bus carries footer
 * visibility, wizard navigation and the add-card auto trigger between this step and the rest of
 * checkout.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.R;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentCloseContext;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCVVView;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCvvAdyenView;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsStepInterface;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsStepsView;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.evleto.android.core.ui.widgets.container.CloseOptions;
import com.evleto.android.core.ui.widgets.container.CloseableCard;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CvvViewFactory;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;

import java.util.List;

/**
 * Serves as the wizard step, as the callback target the payments view is given through
 * setPaymentsStepInterface, and as the listener of the add-card manager, whose close comes back
 * through close().
 */
public class PaymentsStep extends WizardStepView implements PaymentsStepInterface, CloseListener {
    private static final String TAG = "PaymentsStep";
    /**
     * Bundle key set when choosing a card sent a logged-out user forward to log in; on the next
     * display it makes displayCards preselect a card instead of cash.
     */
    private static final String STARTED_LOGIN = "startedLogin";
    protected PaymentsStepsView paymentsStepsView;
    protected CheckoutConfigurationProvider checkoutConfigurationProvider;
    /**
     * Token for the total amount request; getTotalToDisplay cancels and replaces it on every call,
     * and destroy cancels it.
     */
    protected CancellationTokenSource cancellationTotal;

    private int errorCount = 0;
    /**
     * Token handed to the CVV view; replaced on each enterCVV call and cancelled in destroy.
     */
    private CancellationTokenSource cancellationTokenSource;

    /**
     * Non-null only while an add-card flow started by initiatePayment is open; handleBack, close
     * and destroy reset it.
     */
    private CvvViewFactory addCardManager;
    /**
     * Set through AUTO_TRIGGER_ADD_CARD_EVENT and consumed once by displayCards, which clears it
     * before opening the add-card flow.
     */
    private boolean autoTriggerAddCard = false;
    /**
     * Current choice; null means nothing is chosen, which is what makes handlesNext return true.
     */
    private PaymentType paymentType;

    /**
     * refreshCTS guards card list loads and setDefaultCancelationToken guards setDefaultCard
     * chains; each is cancelled when a new request of the same kind starts.
     */
    private CancellationTokenSource refreshCTS, setDefaultCancelationToken;
    /**
     * The open CVV card, or null; handleBack offers the back press to it before anything else.
     */
    private CloseableCard paymentsCVVView;

    public PaymentsStep(Context context) {
        this(context, null);
    }

    public PaymentsStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentsStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paymentsStepsView = new PaymentsStepsView(context);
        // Labels come from the protected getters, so a subclass can change the cash button text
        // and the FAQ label and link.
        paymentsStepsView.prepareLabels(getTextOnCashButton(), getFAQLabel(), getFAQLink());
        addView(paymentsStepsView);

        // The provider arrives as params[0] and is stored; onDisplay and most other methods use
        // checkoutConfigurationProvider without a null check, so they rely on this signal having
        // been answered first.
        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType eventType, Object... params) {
                checkoutConfigurationProvider = (CheckoutConfigurationProvider) params[0];
            }
        });
        // drop a listener left under this tag before registering a new one
        getSandBox().getSignalBus().unsubscribe(EventType.AUTO_TRIGGER_ADD_CARD_EVENT, TAG);
        getSandBox().getSignalBus().subscribe(EventType.AUTO_TRIGGER_ADD_CARD_EVENT, TAG, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType eventType, Object... params) {
                // The flag arrives as params[0] and is unboxed straight to a boolean.
                autoTriggerAddCard = (boolean) params[0];
            }
        });
    }

    @Override
    public void onDisplay() {
        super.onDisplay();

        //reset payments view
        paymentsStepsView.hideLoading(null);
        paymentsStepsView.clearSelection();
        paymentType = null;
        paymentsStepsView.setPaymentsStepInterface(this);

        // A null list means nothing is cached yet, so the cards are fetched instead of displayed.
        if (checkoutConfigurationProvider.getDiscountList() != null) {
            displayCards(checkoutConfigurationProvider.getDiscountList());
        } else {
            reload();
        }
    }

    @Override
    public void choosePaymentType(PaymentType type, CardDetails card) {
        // Used only as the analytics parameter; zero when the provider has no cached list.
        int cardNumber = 0;
        if (checkoutConfigurationProvider.getDiscountList() != null) {
            cardNumber = checkoutConfigurationProvider.getDiscountList().size();
        }
        paymentType = type;
        if (type == PaymentType.CREDIT_CARD) {
            if (!getSandBox().getUser().isLoggedIn()) {
                // Reset so the step still counts as unchosen while the wizard is told to go next.
                paymentType = null;
                bundle.putBoolean(STARTED_LOGIN, true);
                wizardNavigate();
                return;
            }
            String message = null;
            boolean showPayment = false;
            View.OnClickListener onClickListener = null;
            if (verifyPhone()) {
                message = getContext().getString(R.string.checkout_payment_phoneValidationErrorMessage);
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Records in the bundle that no phone is stored, then asks checkout to
                        // show the phone step.
                        bundle.putBoolean("phone_exists", false);
                        getSandBox().getSignalBus().fire(EventType.CHECKOUT_GO_TO_PHONE);
                    }
                };
            } else {
                showPayment = true;
            }
            if (showPayment) {
                initiatePayment(card);
            } else {
                final ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                        getContext().getString(R.string.checkout_payment_title),
                        message,
                        getContext().getString(R.string.misc_no),
                        getContext().getString(R.string.misc_yes),
                        onClickListener,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }
                );
                confirmDialog.show();
                // Dismissing the dialog by any route clears the selection and hides the footer,
                // since no payment was started.
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        clearSelection();
                    }
                });
            }
            // Analytics are sent only when donation is enabled and the ShareTheMeal amount is
            // positive; the same rule applies to the cash branch below.
            if (checkoutConfigurationProvider.isDonationEnabled() && checkoutConfigurationProvider.getShareTheMealDonation() > 0) {
                Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CARD, EventCategory.CUSTOM, new EventParams().put("Number of Cards", String.valueOf(cardNumber)));
            }
        } else {
            // Dropping the marker stops the next display from preselecting a card; setCard(null)
            // clears the provider's card and still shows the footer.
            bundle.remove(STARTED_LOGIN);
            setCard(null);
            if (checkoutConfigurationProvider.isDonationEnabled() && checkoutConfigurationProvider.getShareTheMealDonation() > 0) {
                Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CASH, EventCategory.CUSTOM, new EventParams().put("Number of Cards", String.valueOf(cardNumber)));
            }
        }
    }

    @Override
    public void setDefaultCard(CardDetails card) {
        paymentsStepsView.showLoading();
        if (setDefaultCancelationToken != null) {
            setDefaultCancelationToken.cancel();
        }
        setDefaultCancelationToken = new CancellationTokenSource();
        checkoutConfigurationProvider.setDefaultCard(card, setDefaultCancelationToken.getToken()).continueWithTask(new Continuation<Boolean, Task<List<CardDetails>>>() {
            @Override
            public Task<List<CardDetails>> then(Task<Boolean> task) {
                if(task.isCancelled()) {
                    return Task.cancelled();
                } else if (task.isFaulted()) {
                    return Task.forError(task.getError());
                } else {
                    return checkoutConfigurationProvider.getDiscountsFor(null);
                }
            }
        }).continueWith(new Continuation<List<CardDetails>, Object>() {
            @Override
            public Object then(Task<List<CardDetails>> task) {
                paymentsStepsView.hideLoading(null);
                // Only SERVER_COMMUNICATION_ERROR shows the no-connection view; other errors just
                // end the loading state.
                if (task.isFaulted()) {
                    ApiException exception = (ApiException) task.getError();
                    if (exception.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR) {
                        paymentsStepsView.showNoConnectionView();
                    }
                } else if (task.isCancelled()) {
                    Toast.makeText(getContext(), "Setting default card operation is canceled!", Toast.LENGTH_SHORT).show();
                } else if (task.isCompleted()) {
                    paymentsStepsView.refreshCards(task.getResult(),  true, 0, false);
                }
                return null;
            }
        });
    }

    @Override
    public void reload() {
        reload(null);
    }

    /**
     * Loads the cards and hands them to displayCards; the callback runs right after displayCards
     * is called, before its total request finishes, and does not run at all if the load fails or
     * is cancelled.
     */
    public void reload(final Runnable callback) {
        refreshCards(new CardsRefreshListener() {
            @Override
            public void onRefreshedCards(List<CardDetails> cards) {
                displayCards(cards);
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    @Override
    public void enterCVV(CardDetails card) {
        if (cancellationTokenSource != null){
            cancellationTokenSource.cancel();
        }
        cancellationTokenSource = new CancellationTokenSource();

        paymentsCVVView = CvvViewFactory.createCvvView(getContext(), (ViewGroup) getRootView().findViewById(android.R.id.content),
                checkoutConfigurationProvider.getActivity(), getSandBox().getPaymentManager(), getSandBox().getPrimaryOrder().getId(),
                checkoutConfigurationProvider.getPaymentMethod(), new PaymentsCVVView.CVVNonceInterface() {
                            @Override
                            public void onCVVNonce(CardDetails cardDetails, String cvvNonce) {
                                getSandBox().getPaymentManager().cacheCardToken(cardDetails, cvvNonce);
                                paymentsCVVView.close(
                                        new PaymentCloseContext(true, true, false)
                                );
                                paymentsCVVView = null;
                            }
                        }, new PaymentsCvvAdyenView.CvvEncryptedInterface() {
                            @Override
                            public void onCvvEncrypted(CardDetails cardDetails, String encryptedData) {
                                getSandBox().getPaymentManager().cacheCardCode(cardDetails, encryptedData);
                                paymentsCVVView.close(
                                        new PaymentCloseContext(true, true, false)
                                );
                                paymentsCVVView = null;
                            }
                        }, false, cancellationTokenSource.getToken()
        );
    }


    @Override
    public Task<Boolean> askRemoveDonation(){
        final TaskCompletionSource completionSource = new TaskCompletionSource<Boolean>();
        if (checkoutConfigurationProvider.isDonationEnabled() && checkoutConfigurationProvider.getShareTheMealDonation() > 0) {
            // Declared final so both dialog listeners can capture it for their analytics.
            final int cardNumber = checkoutConfigurationProvider.getDiscountList() != null
                    ? checkoutConfigurationProvider.getDiscountList().size() : 0;
            ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.donation_requirements_alert),
                    getResources().getString(R.string.donation_requirements_alert_no),
                    getResources().getString(R.string.donation_requirements_alert_yes),
                     new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkoutConfigurationProvider.refreshTotals();
                            reload(new Runnable() {
                                @Override
                                public void run() {
                                    completionSource.setResult(true);
                                }
                            });
                            Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CASH_REMOVE, EventCategory.CUSTOM, new EventParams().put("Number of Cards", String.valueOf(cardNumber)));
                        }
                    },
                     new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CASH_CANCEL, EventCategory.CUSTOM, new EventParams().put("Number of Cards", String.valueOf(cardNumber)));
                            completionSource.setResult(false);
                        }
                    }
            );
            confirmDialog.show();
            Analytics.getInstance().track(AnalyticsEvent.STM_SHOW_REMOVE_DIALOG);
        } else {
            completionSource.setResult(true);
        }
        return completionSource.getTask();
    }

    @Override
    public boolean handlesNext() {
        return paymentType == null;
    }

    @Override
    public boolean handleBack() {
        if (paymentsCVVView != null) {
            if (paymentsCVVView.close(new PaymentCloseContext(true, false, false))) {
                paymentsCVVView = null;
                return true;
            }
        } else if (addCardManager != null) {
            if (addCardManager.handleBack()) {
                addCardManager = null;
            }
            return true;
        }
        return super.handleBack();
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        if (cancellationTotal != null) {
            cancellationTotal.cancel();
        }
        addCardManager = null;
        getSandBox().getSignalBus().unsubscribe(EventType.AUTO_TRIGGER_ADD_CARD_EVENT, TAG);
    }

    @Override
    public void close(CloseOptions closeOptions) {
        final boolean operationPerformed = closeOptions instanceof PaymentCloseContext && ((PaymentCloseContext) closeOptions).isOperationPerformed();
        final boolean isDefault = closeOptions instanceof PaymentCloseContext && ((PaymentCloseContext) closeOptions).isDefault();
        clearSelection();
        getSandBox().getSignalBus().trigger(EventType.CHECKOUT_SHOW_FOOTER, new Object[] {false});
        refreshCards(new CardsRefreshListener() {
            @Override
            public void onRefreshedCards(List<CardDetails> cards) {
                int newCardPosition = -1;
                if (operationPerformed && cards != null) {
                    newCardPosition = isDefault ? 0 : cards.size() - 1;
                }
                paymentsStepsView.refreshCards(cards, false, newCardPosition, isOnlyTwoButtons(cards));
            }
        });
        addCardManager = null;
    }

    /**
     * Asks the checkout wizard, through the signal bus, to move to the next step.
     */
    protected void wizardNavigate() {
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new Object[] {
                new StepResult(StepResult.StepAction.GO_NEXT)
        });
    }

    /**
     * A true result makes choosePaymentType show the confirm dialog instead of starting the
     * payment.
     */
    protected boolean verifyPhone() {
        // Phone verification is required for users without a verified phone, except for the
        // international number "221".
        return !getSandBox().getUser().isMarketingOptIn() && !"221".equals(getSandBox().getUser().getAddress());
    }

    /**
     * Wraps the price in bold tags inside the total string and parses it as HTML, so "12.50" is
     * shown as a bold "12.50" within the sentence.
     */
    protected Spanned getSubtitle(String priceString, boolean hasPayments) {
        return Html.fromHtml(getContext().getString(R.string.checkout_payment_total, TextUtils.concat("<b>", priceString, "</b>")));
    }

    protected String getTextOnCashButton() {
        return getResources().getString(R.string.checkout_payment_cash);
    }

    protected String getFAQLabel() {
        return getResources().getString(R.string.checkout_payment_faqLink);
    }

    protected String getFAQLink() {
        return CoreUtils.buildPaymentsFaqUrl();
    }

    /**
     * Cancels the previous total request and asks the provider for the donation amount, passing
     * true when the order is not valid. displayCards uses the result for the subtitle and switches
     * to cash when it is zero.
     */
    protected Task<Double> getTotalToDisplay() {
        if (cancellationTotal != null){
            cancellationTotal.cancel();
        }
        cancellationTotal = new CancellationTokenSource();
        return checkoutConfigurationProvider.getDonationAmount(!checkoutConfigurationProvider.isOrderValid(), cancellationTotal.getToken());
    }

    /**
     * Hook for subclasses; when true it hides schedule, add-card and cash options and turns on the
     * donation flag passed to the view.
     */
    protected boolean isConfirmStep() {
        return false;
    }

    /**
     * Hook for subclasses; when true, isOnlyTwoButtons is always false.
     */
    protected boolean isPaymentRequested() {
        return false;
    }

    /**
     * True only when the list is null or empty and there is no add-card option, no scheduling and
     * no payment request. Add-card needs a product with payments whose limit is absent or not
     * reached, outside the confirm step. Example: empty list, no selected product, no payment
     * request gives true.
     */
    private boolean isOnlyTwoButtons(List<CardDetails> cards) {
        Product currentProduct = getSandBox().getCurrentRestaurant().getSelectedProduct();
        boolean isPaymentRequested = isPaymentRequested();
        boolean hasSchedule = currentProduct != null && currentProduct.isSchedulable() && !isConfirmStep();
        boolean hasAddNewCard = currentProduct != null && currentProduct.hasPayments() && (!currentProduct.hasPaymentLimit() || !currentProduct.isLimitReached(getSandBox().getCurrentRestaurant())) && !isConfirmStep();
        return (cards == null || cards.isEmpty()) && !hasAddNewCard && !hasSchedule && !isPaymentRequested;
    }

    /**
     * Cancels the previous load before starting a new one, shows loading and hides it on every
     * outcome. The listener is called only for a completed, uncancelled task; a fault shows the
     * no-connection view only for server communication errors.
     */
    private void refreshCards(final CardsRefreshListener listener) {
        if (refreshCTS != null) {
            refreshCTS.cancel();
        }
        refreshCTS = new CancellationTokenSource();
        paymentsStepsView.showLoading();
        checkoutConfigurationProvider.getDiscountsFor(refreshCTS.getToken()).continueWith(new Continuation<List<CardDetails>, Void>() {
            @Override
            public Void then(Task<List<CardDetails>> task) {
                paymentsStepsView.hideLoading(null);
                if (task.isFaulted()) {
                    ApiException exception = (ApiException) task.getError();
                    if (exception.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR) {
                        paymentsStepsView.showNoConnectionView();
                    }
                } else if (!task.isCancelled()) {
                    if (task.isCompleted()) {
                        List<CardDetails> cards = task.getResult();
                        listener.onRefreshedCards(cards);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Waits for the total, then derives the option flags and passes them to preparePaymentView. A
     * null card list or a faulted total shows the no-connection view; a cancelled total does
     * nothing.
     */
    private void displayCards(final List<CardDetails> cards) {
        getTotalToDisplay().continueWith(new Continuation<Double, Void>() {
            @Override
            public Void then(Task<Double> task) {
                if (task.isCompleted()) {
                    if (cards != null) {
                        final Product product = getSandBox().getCurrentRestaurant().getSelectedProduct();
                        // Exact comparison: only a total of zero counts as a zero donation total.
                        final boolean donationTotalZero = task.getResult() == 0;
                        final boolean paymentRequested = isPaymentRequested();
                        final boolean hasPayments = product != null && product.hasOnlinePayment();
                        final boolean hasSchedule = product != null && product.isSchedulable() && !isConfirmStep();
                        final boolean hasAddNewCard = product != null && product.hasPayments() && (!product.hasPaymentLimit() || !product.isLimitReached(getSandBox().getCurrentRestaurant())) && !isConfirmStep();
                        // Cash needs a product without payments that reports hasNoCashPayments,
                        // whose limit is absent or not reached, outside the confirm step.
                        final boolean hasCash = product != null && !product.hasPayments()
                                && product.hasNoCashPayments()
                                && (!product.hasPaymentLimit() || !product.isLimitReached(getSandBox().getCurrentRestaurant()))
                                && !isConfirmStep();
                        final boolean startedLogin = bundle.getBoolean(STARTED_LOGIN, false);
                        final boolean hasDonation = checkoutConfigurationProvider.isDonationEnabled();
                        paymentsStepsView.preparePaymentView(paymentRequested, !hasPayments, donationTotalZero, hasSchedule, hasAddNewCard, hasCash, getSubtitle(PriceFormatter.getInstance().formatPlainPrice(task.getResult(), getSandBox().getCurrentRestaurant().getCurrency()), hasPayments),
                                cards, (product != null && (product.isCashOnly() || product.isCardOnly())) || isConfirmStep(), isOnlyTwoButtons(cards),
                                checkoutConfigurationProvider.isCouponApplied(), isConfirmStep() && hasDonation,
                                checkoutConfigurationProvider.getShareTheMealDonation() != 0, PaymentsStep.this);

                        boolean showFooter = false;

                        // Without the login marker, cash is forced when the product has no online
                        // payment, the total is zero, or a campaign is selected with donation
                        // enabled. After a login detour a zero total still forces cash; otherwise
                        // a card is forced unless a coupon is applied. The footer is shown only
                        // when something was forced.
                        if (!startedLogin && (!hasPayments || donationTotalZero || (checkoutConfigurationProvider.isCampaignSelected() && hasDonation))) {
                            forceSelectPayment(PaymentType.CASH, null, -1);
                            showFooter = true;
                        } else if (startedLogin) {
                            // prefer the saved card, otherwise the first one
                            int cardIndex = -1;
                            CardDetails selectedCard = null;
                            for (int i = 0; i < cards.size(); i++) {
                                if (cards.get(i).isSaved()) {
                                    cardIndex = i;
                                    selectedCard = cards.get(i);
                                    break;
                                }
                            }
                            if (selectedCard == null && !cards.isEmpty()) {
                                cardIndex = 0;
                                selectedCard = cards.get(cardIndex);
                            }

                            if (donationTotalZero) {
                                forceSelectPayment(PaymentType.CASH, null, -1);
                                showFooter = true;
                            } else if (selectedCard != null && !checkoutConfigurationProvider.isCouponApplied()) {
                                forceSelectPayment(PaymentType.CREDIT_CARD, selectedCard, cardIndex);
                                showFooter = true;
                            }
                        }
                        getSandBox().getSignalBus().trigger(EventType.CHECKOUT_SHOW_FOOTER, new Object[]{showFooter});

                        // Cleared before use so a later display does not reopen the flow; a null
                        // card makes initiatePayment open the add-card flow once login and phone
                        // checks pass.
                        if (autoTriggerAddCard) {
                            autoTriggerAddCard = false;
                            choosePaymentType(PaymentType.CREDIT_CARD, null);
                        }
                    } else {
                        paymentsStepsView.showNoConnectionView();
                    }
                } else if (task.isFaulted()) {
                    paymentsStepsView.showNoConnectionView();
                }
                return null;
            }
        });
    }

    /**
     * Sets the view's highlight first (cash as true with -1, a card by index), then runs the
     * normal choosePaymentType so a forced choice has the same effects as a tap.
     */
    private void forceSelectPayment(PaymentType type, CardDetails card, int cardIndex) {
        if (type == PaymentType.CASH) {
            paymentsStepsView.toggleSelection(true, -1);
        } else {
            paymentsStepsView.toggleSelection(false, cardIndex);
        }
        choosePaymentType(type, card);
    }

    /**
     * An existing card is selected directly. A null card opens the add-card manager with this step
     * as listener, so its close returns through close(). A fault or cancel ends loading, with a
     * toast on fault; a successful result changes nothing here.
     */
    private void initiatePayment(CardDetails card) {
        if (card != null) {
            setCard(card);
        } else {
            addCardManager = CvvViewFactory.createAddCardManager(getContext(), this);
            addCardManager.setListener(this);
            addCardManager.addCard(checkoutConfigurationProvider.getActivity(), paymentsStepsView.hasCards(), true).continueWith(new Continuation<String, Object>() {
                @Override
                public Object then(Task<String> task) {
                    if (task.isFaulted()) {
                        paymentsStepsView.hideLoading(null);
                        Toast.makeText(getContext(), "Error initiating payment.", Toast.LENGTH_SHORT).show();
                    } else if (task.isCancelled()) {
                        paymentsStepsView.hideLoading(null);
                    } else if (task.isCompleted()) {
                        return null;
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Stores the choice in the provider (null for cash) and shows the footer so the user can
     * continue.
     */
    private void setCard(CardDetails card) {
        checkoutConfigurationProvider.selectCard(card);
        getSandBox().getSignalBus().trigger(EventType.CHECKOUT_SHOW_FOOTER, new Object[] {true});
    }

    /**
     * Clears the view's selection and hides the footer, undoing what setCard shows.
     */
    private void clearSelection() {
        paymentsStepsView.clearSelection();
        getSandBox().getSignalBus().trigger(EventType.CHECKOUT_SHOW_FOOTER, new Object[] {false});
    }

    /**
     * Called by refreshCards only with the result of a completed load; that list may be null,
     * which close guards against.
     */
    public interface CardsRefreshListener {
        void onRefreshedCards(List<CardDetails> cards);
    }
}
