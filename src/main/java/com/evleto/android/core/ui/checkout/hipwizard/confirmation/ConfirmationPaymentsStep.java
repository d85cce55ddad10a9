/*
 * Specializes the shared payments step for the confirmation wizard. It supplies confirmation
 * strings, the FAQ link and flags, fetches the order total through the checkout provider, and
 * navigates through the confirmation wizard's signal. After a payment type is chosen, a fresh
 * total request decides whether to show confirmation info in the payments view or to relabel the
 * checkout footer. A REQUEST_CVV signal opens a CVV overlay, which is kept in a field so
 * handleBack can close it; its callbacks cache the card data and fire SEND_CONFIRMATION_RETRY.
 * Each asynchronous request first cancels its predecessor through its own cancellation source.
 */
package com.evleto.android.core.ui.checkout.hipwizard.confirmation;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.OrderFlag2;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.PaymentsStep;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentCloseContext;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCVVView;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCvvAdyenView;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsStepInterface;
import com.evleto.android.core.ui.widgets.container.CloseableCard;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CvvViewFactory;
import com.evleto.android.core.utils.PriceFormatter;

/**
 * Payments Step implementation for Confirmation flow.
 */
public class ConfirmationPaymentsStep
        extends PaymentsStep {
    /**
     * Guards the CVV overlay request in requestCVV. It is replaced on each request, and its token
     * is handed to the CVV view factory.
     */
    private CancellationTokenSource cancellationTokenSource;
    private CancellationTokenSource cts; // Cancels the pending total request started in choosePaymentType
    /**
     * Non-null while a CVV overlay is open. handleBack and both CVV callbacks clear it after
     * closing the overlay.
     */
    private CloseableCard paymentsCVVView;

    public ConfirmationPaymentsStep(Context context) {
        this(context, null);
    }

    public ConfirmationPaymentsStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfirmationPaymentsStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Unsubscribing under the same key as the subscribe below means a later instance replaces,
        // under that key, the listener an earlier instance registered.
        getSandBox().getSignalBus().unsubscribe(EventType.REQUEST_CVV, ConfirmationPaymentsStep.class.getSimpleName());
        getSandBox().getSignalBus().subscribe(EventType.REQUEST_CVV, ConfirmationPaymentsStep.class.getSimpleName(), new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType eventType, Object... params) {
                requestCVV();
            }
        });
    }

    @Override
    protected void wizardNavigate() {
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CONFIRMATION,
                new StepResult(StepResult.StepAction.GO_NEXT));
    }

    @Override
    protected Spanned getSubtitle(String label, boolean addEftposSubtitle) {
        // addEftposSubtitle selects the payment subtitle; otherwise the no-e-payments text is
        // used. Html.fromHtml turns markup in the resource into styled spans.
        String subtitle;
        if (!addEftposSubtitle) {
            subtitle = getContext().getString(R.string.cart_sendConfirmation_noEPaymentsSubtitle);
        } else {
            subtitle = getContext().getString(R.string.cart_sendConfirmation_paymentSubtitle);
        }
        return Html.fromHtml(subtitle);
    }

    @Override
    protected String getTextOnCashButton() {
        return getResources().getString(R.string.cart_sendConfirmation_paymentCash_new);
    }

    @Override
    protected String getFAQLabel() {
        return getResources().getString(R.string.cart_sendConfirmation_groupFAQ);
    }

    @Override
    protected String getFAQLink() {
        return CoreUtils.buildGroupPaymentsFaqUrl();
    }

    @Override
    protected boolean verifyPhone() {
        return false;
    }

    @Override
    protected boolean isPaymentRequested() {
        // Card payment counts as requested only when the order's flags include
        // REQUIRE_CARD_PAYMENTS.
        return OrderFlag2.REQUIRE_CARD_PAYMENTS.hasFlag(checkoutConfigurationProvider.getOrder().getFlags());
    }

    /**
     * Each call calls cancel() on any earlier cancellationTotal and creates a new one before requesting
     * the discount amount again.
     */
    @Override
    protected Task<Double> getTotalToDisplay() {
        if (cancellationTotal != null) {
            cancellationTotal.cancel();
        }
        cancellationTotal = new CancellationTokenSource();
        return checkoutConfigurationProvider.getDiscountAmount(cancellationTotal.getToken(), false);
    }

    @Override
    protected boolean isConfirmStep() {
        return true;
    }

    @Override
    public boolean handleBack() {
        // With a CVV overlay open, back first tries to close it with a (true, false, false)
        // context. The field is cleared and back is consumed only when close() reports success.
        // Otherwise, or when no overlay is open, the base step handles back.
        if (paymentsCVVView != null) {
            PaymentCloseContext closeContext = new PaymentCloseContext(true, false, false);
            if (paymentsCVVView.close(closeContext)) {
                paymentsCVVView = null;
                return true;
            }
        }
        return super.handleBack();
    }

    @Override
    public void choosePaymentType(final PaymentsStepInterface.PaymentType paymentType, final CardDetails cardDetails) {
        super.choosePaymentType(paymentType, cardDetails);
        // Only cash, or a card choice that comes with card details, starts a total request. For
        // example, CREDIT_CARD with null cardDetails stops after the base call.
        if (paymentType == PaymentsStepInterface.PaymentType.CASH || cardDetails != null) {
            if (cts != null) {
                cts.cancel();
            }

            cts = new CancellationTokenSource();
            // Computed before the request, so the continuation uses the split-payment and prepaid
            // state as it was at the time of the choice. It is true only when both hold.
            final boolean addEftposSubtitle = checkoutConfigurationProvider
                    .getCheckoutSession().isSplitPaymentsEnabled() && checkoutConfigurationProvider.isPrepaid();
            checkoutConfigurationProvider
                    .getDiscountAmount(cts.getToken(), false)
                    .continueWith(new Continuation<Double, Void>() {
                        @Override
                        public Void then(Task<Double> task) {
                            // A cancelled or faulted request changes nothing, including one
                            // cancelled through cts by a later choice.
                            if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                                final double orderTotal = task.getResult();
                                // Group orders, and totals that isAmountValid rejects, go to the
                                // payments view's confirmation info with the formatted total. The
                                // first flag there marks a credit-card choice.
                                if (checkoutConfigurationProvider.isGroupOrder() || !checkoutConfigurationProvider.isAmountValid(orderTotal)) {
                                    paymentsStepsView.prepareConfirmationInfo(
                                            paymentType == PaymentsStepInterface.PaymentType.CREDIT_CARD,
                                            addEftposSubtitle,
                                            PriceFormatter.getInstance().formatPlainPrice(orderTotal,
                                            getSandBox().getCurrentRestaurant().getCurrency()),
                                            !checkoutConfigurationProvider.isAmountValid(orderTotal)
                                    );
                                } else {
                                    // Otherwise only the footer changes: cash gets the
                                    // confirmation footer label and true, and any other type gets
                                    // the continue label and false. For example, a valid non-group
                                    // cash order yields the footer label with true.
                                    getSandBox().getSignalBus().trigger(EventType.CHECKOUT_SET_FOOTER_LABEL,
                                            getResources().getString(paymentType == PaymentsStepInterface.PaymentType.CASH ?
                                                    R.string.cart_sendConfirmation_footerLabel :
                                                    R.string.misc_continue),
                                            paymentType == PaymentsStepInterface.PaymentType.CASH);
                                }
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * Only cts gets cancel() here; it is called after super.destroy().
     */
    @Override
    public void destroy() {
        super.destroy();
        if (cts != null) {
            cts.cancel();
        }
    }

    /**
     * Cancels the previous CVV request. It then builds the CVV overlay inside the activity's
     * content view for the primary order and the current payment method, passing the new token.
     */
    private void requestCVV() {
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        cancellationTokenSource = new CancellationTokenSource();

        paymentsCVVView = CvvViewFactory.createCvvView(getContext(),
                (ViewGroup) getRootView().findViewById(android.R.id.content),
                this.checkoutConfigurationProvider.getActivity(),
                getSandBox().getPaymentStore(),
                getSandBox().getPrimaryOrder().getId(),
                checkoutConfigurationProvider.getPaymentMethod(),
                new PaymentsCVVView.CVVNonceInterface() {
                    @Override
                    public void onCVVNonce(CardDetails cardDetails, String nonce) {
                        // The nonce path caches a card token. Both callbacks then close the
                        // overlay with a (true, true, false) context, clear the field so
                        // handleBack no longer targets it, and fire SEND_CONFIRMATION_RETRY.
                        getSandBox().getPaymentStore().cacheCardToken(cardDetails, nonce);
                        PaymentCloseContext closeContext = new PaymentCloseContext(true, true, false);
                        paymentsCVVView.close(closeContext);
                        paymentsCVVView = null;
                        getSandBox().getSignalBus().fire(EventType.SEND_CONFIRMATION_RETRY);
                    }
                },
                new PaymentsCvvAdyenView.CvvEncryptedInterface() {
                    @Override
                    public void onCvvEncrypted(CardDetails cardDetails, String encrypted) {
                        // The encrypted path caches the card code instead of a token; the rest
                        // mirrors the nonce callback.
                        getSandBox().getPaymentStore().cacheCardCode(cardDetails, encrypted);
                        PaymentCloseContext closeContext = new PaymentCloseContext(true, true, false);
                        paymentsCVVView.close(closeContext);
                        paymentsCVVView = null;
                        getSandBox().getSignalBus().fire(EventType.SEND_CONFIRMATION_RETRY);
                    }
                },
                false,
                cancellationTokenSource.getToken());
    }
}
