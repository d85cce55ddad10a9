/*
 * Collects card details in a closeable card view, encrypts them with the Adyen checkout SDK and
 * sends the encrypted card to a CardRepository for the chosen restaurant. preparePayments must run
 * first. It starts an Adyen payment and, when Adyen supplies an SDK token, fetches a payment
 * session token from the repository. submit passes that stored token back to Adyen to set up the
 * payment and observes the resulting PaymentSession. buildCardDetails then encrypts the validated
 * form fields with that session's public key and generation time. Success goes to the
 * AddCardCallback; failures show a blocking dialog and re-enable the button.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.Observer;
import com.adyen.checkout.core.PaymentController;
import com.adyen.checkout.core.PaymentHandler;
import com.adyen.checkout.core.PaymentSetupParameters;
import com.adyen.checkout.core.StartPaymentParameters;
import com.adyen.checkout.core.card.Card;
import com.adyen.checkout.core.card.CardValidator;
import com.adyen.checkout.core.card.Cards;
import com.adyen.checkout.core.card.EncryptedCard;
import com.adyen.checkout.core.card.EncryptionException;
import com.adyen.checkout.core.handler.PaymentSetupParametersHandler;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.model.PaymentSession;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.payment.PaymentProvider;
import com.evleto.android.core.presenter.CardRepository;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.evleto.android.core.ui.widgets.container.CloseOptions;
import com.evleto.android.core.ui.widgets.container.CloseableCard;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CvvViewFactory.AddCardCallback;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.Date;

public class PaymentsCardAdyenView extends CloseableCard {
    private CardFormView creditCardForm;
    private LoadingButton btnAddCard;
    private boolean isLoading = false;
    /**
     * Set by preparePayments and passed to both repository calls made here.
     */
    private CancellationToken cancellationToken;
    private CardRepository paymentsModule;
    private AddCardCallback addCardInterface;
    private String restaurantId;
    private Activity activity;
    /**
     * Filled only when the fetch in preparePayments succeeds, and read by submit; until then it is
     * null when submit hands it to handlePaymentSessionResponse.
     */
    private String paymentSessionToken;
    /**
     * Latest session published by the payment handler; buildCardDetails returns null while it is
     * null.
     */
    private PaymentSession paymentSession;
    private PaymentHandler paymentHandler;

    public PaymentsCardAdyenView(Context context) {
        this(context, null);
    }

    public PaymentsCardAdyenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors pass null attrs and style 0 to this one, which inflates the card
     * form into the container and wires the button to submit.
     */
    public PaymentsCardAdyenView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTitle(context.getString(R.string.checkout_payment_addCardTitle));
        addInContainer(LayoutInflater.from(context).inflate(R.layout.payments_card_view, this, false));
        setBackgroundColor(getResources().getColor(R.color.white));

        creditCardForm = (CardFormView) findViewById(R.id.pcv_card_form);
        btnAddCard = (LoadingButton) findViewById(R.id.pcv_pay);

        btnAddCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                submit();
            }
        });
    }

    /**
     * Stores the activity, repository, restaurant id and callback that submit reads later. Loading
     * stays shown until the token fetch ends. A fetch failure and Adyen's onError both show a
     * dialog that closes the view when dismissed.
     */
    public void preparePayments(final Activity activity, final CardRepository paymentsModule, final String restaurantId, final AddCardCallback addCardInterface, boolean mustShowMakeDefaultCheck,
                                CancellationToken cancellationToken) {
        this.paymentsModule = paymentsModule;
        this.cancellationToken = cancellationToken;
        this.addCardInterface = addCardInterface;
        this.restaurantId = restaurantId;
        this.activity = activity;

        if (mustShowMakeDefaultCheck) {
            creditCardForm.showMakeDefault();
        }

        showLoading();

        PaymentController.startPayment(activity, new PaymentSetupParametersHandler() {
            @Override
            public void onRequestPaymentSession(PaymentSetupParameters paymentSetupParameters) {
                // The SDK token from Adyen goes to the repository with the restaurant id. The
                // string it returns is the session token that submit later hands to
                // handlePaymentSessionResponse.
                paymentsModule.fetchPaymentClientToken(restaurantId, PaymentProvider.ADYEN, paymentSetupParameters.getSdkToken(), cancellationToken).continueWith(new Continuation<String, Void>() {
                    @Override
                    public Void then(Task<String> task) throws Exception {
                        // Only a completed fetch that is neither faulted nor cancelled counts as
                        // success. Anything else falls to the server-down dialog with closeView
                        // true.
                        if (!task.isFaulted() && task.isCompleted() && !task.isCancelled()) {

                            paymentSessionToken = task.getResult();

                            hideLoading(null);

                            // The keyboard is requested 200 ms after loading is hidden rather than
                            // at once.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    creditCardForm.showKeyboard();
                                }
                            }, 200);
                        } else {
                            showAlertError(getContext().getString(R.string.error_serverDown), true);
                        }
                        return null;
                    }
                }, cancellationToken);
            }

            @Override
            public void onError(CheckoutException e) {
                showAlertError(getContext().getString(R.string.error_serverDown), true);
            }
        });
    }

    public void showFormLoading() {
        isLoading = true;

        btnAddCard.setEnabled(false);
        btnAddCard.startLoading();
    }

    /**
     * Re-enables the button and sets its label to the done text, whatever it showed before
     * loading.
     */
    public void hideFormLoading(Runnable onDismiss) {
        isLoading = false;

        btnAddCard.setEnabled(true);
        btnAddCard.setText(getResources().getString(R.string.misc_done));
        btnAddCard.stopLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean doClose(CloseOptions paymentCloseContext) {
        CoreUtils.hideKeyboard(creditCardForm);

        if (!(paymentCloseContext instanceof PaymentCloseContext) || !((PaymentCloseContext) paymentCloseContext).isOperationPerformed() || !CoreManager.getInstance().hasRestaurantSelected()) {
            return super.doClose(paymentCloseContext);
        } else {

            final BrandedPaymentsSupportedView newContent = new BrandedPaymentsSupportedView(getContext());
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final int paddingSize = getResources().getDimensionPixelSize(R.dimen.big_margin);
            newContent.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

            newContent.setCardCloseInterface(new CloseListener() {
                @Override
                public void close(CloseOptions closeOptions) {
                    internalClose(paymentCloseContext);
                }
            });

            // The branded view is added on a later pass of the message queue at child index 1,
            // matching the parent in both directions with big_margin padding on every side.
            post(new Runnable() {
                @Override
                public void run() {
                    addView(newContent, 1, params);
                }
            });

            return false;
        }
    }

    /**
     * If the form reports the card invalid, the method returns at once and the button stays
     * enabled. Otherwise it hides the keyboard, locks the button and asks Adyen to turn the stored
     * session token into StartPaymentParameters. Encryption waits until the handler publishes a
     * PaymentSession, because buildCardDetails needs its public key.
     */
    private void submit() {
        if (!creditCardForm.isCreditCardValid()) {
            return;
        }

        CoreUtils.hideKeyboard(creditCardForm);
        showFormLoading();

        PaymentController.handlePaymentSessionResponse(activity, paymentSessionToken, new StartPaymentParametersHandler() {
            @Override
            public void onPaymentInitialized(StartPaymentParameters startPaymentParameters) {
                paymentHandler = startPaymentParameters.getPaymentReference().getPaymentHandler(activity);

                // Each emitted session replaces paymentSession, then encrypts and uploads the form
                // values as they stand at that moment.
                paymentHandler.getPaymentSessionObservable().observe(activity, new Observer<PaymentSession>() {
                    @Override
                    public void onChanged(PaymentSession session) {
                        paymentSession = session;

                        EncryptedCard encryptedCard = null;
                        // An EncryptionException is printed and leaves encryptedCard null, so the
                        // flow takes the generic add-card error branch below.
                        try {
                            encryptedCard = buildCardDetails();
                        } catch (EncryptionException e) {
                            e.printStackTrace();
                        }

                        if (encryptedCard != null) {
                            // The encrypted card, the make-default checkbox and the cancellation
                            // token go to the repository. A fault reports an error, and a
                            // cancelled upload takes neither branch.
                            paymentsModule.addAdyenCard(restaurantId, encryptedCard, creditCardForm.isMakeDefault(), cancellationToken).continueWith(new Continuation<CardDetails, Void>() {
                                @Override
                                public Void then(Task<CardDetails> task) throws Exception {
                                    if (task.isFaulted()) {
                                        handleError(task.getError(), false);
                                    } else if (task.isCompleted() && !task.isCancelled()) {
                                        finishAddedCard();
                                    }
                                    return null;
                                }
                            });
                        } else {
                            // Reached when buildCardDetails returned null or threw an
                            // EncryptionException.
                            handleError(new Exception(getResources().getString(R.string.checkout_payment_addCardError)), false);
                        }
                    }
                });
            }

            @Override
            public void onError(CheckoutException e) {
                handleError(e, false);
            }
        });
    }

    private void finishAddedCard() {
        CoreUtils.hideKeyboard(this);
        addCardInterface.onSuccess(creditCardForm.isMakeDefault());
    }

    /**
     * Every caller in this class passes closeView false, so an error leaves the form open with the
     * button re-enabled for another try.
     */
    private void handleError(Exception e, boolean closeView) {
        showAlertError(e.getMessage(), closeView);
        hideFormLoading(null);
    }

    /**
     * Both dialog buttons act the same. When closeView is set, they close the card with a
     * PaymentCloseContext whose first flag is true and the other two false; otherwise they do
     * nothing here. The dialog cannot be cancelled by back or by an outside touch, so one of the
     * buttons must be pressed.
     */
    private void showAlertError(String errorMessage, final boolean closeView) {
        ConfirmDialog errorDialog = new ConfirmDialog(getContext(), getContext().getString(R.string.app_name), errorMessage, getContext().getString(R.string.misc_cancel), getContext().getString(R.string.misc_ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeView) {
                    close(new PaymentCloseContext(true, false, false));
                }
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeView) {
                    close(new PaymentCloseContext(true, false, false));
                }
            }
        });
        errorDialog.setCancelable(false);
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.show();
    }

    /**
     * Returns null when no session has been observed yet or the form fails validation. A session
     * without a public key makes requireNonNull throw NullPointerException. EncryptionException
     * passes through unchanged for submit to catch. Any other exception from the encryption call
     * is wrapped in a RuntimeException, which submit does not catch.
     */
    public EncryptedCard buildCardDetails() throws EncryptionException {
        Card card = parseCardFromInput();

        if (paymentSession != null && card != null) {
            Date generationTime = paymentSession.getGenerationTime();

            String unencodedPublicKey = paymentSession.getPublicKey();
            String publicKey = java.util.Objects.requireNonNull(unencodedPublicKey, "Public key for card payments has not been generated.");

            try {
                // The encryptor returns a deferred job, and call() runs the encryption right here
                // with the session's generation time and key.
                return Cards.ENCRYPTOR.encryptFields(card, generationTime, publicKey).call();
            } catch (EncryptionException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("Failed to encrypt card.", e);
            }
        } else {
            return null;
        }

    }

    /**
     * Checks number, expiry date and security code in that order and returns null at the first
     * result that is not exactly VALID. The Card is built from the values the validators return,
     * not from the raw form strings.
     */
    private Card parseCardFromInput() {
        String unvalidatedCardNumber = creditCardForm.getCardNumber();
        CardValidator.NumberValidationResult validatedCardNumber = Cards.VALIDATOR.validateNumber(unvalidatedCardNumber);

        if (validatedCardNumber.getValidity() != CardValidator.Validity.VALID) {
            return null;
        }

        String unvalidatedExpirationDate = creditCardForm.getExpirationDate();
        CardValidator.ExpiryDateValidationResult validatedExpiryDate = Cards.VALIDATOR.validateExpiryDate(unvalidatedExpirationDate);

        if (validatedExpiryDate.getValidity() != CardValidator.Validity.VALID) {
            return null;
        }

        CardValidator.SecurityCodeValidationResult securityCodeValidationResult = getSecurityCodeValidationResult();
        if (securityCodeValidationResult.getValidity() != CardValidator.Validity.VALID) {
            return null;
        }

        // Create the card object
        return new Card.Builder()
                .setNumber(validatedCardNumber.getNumber())
                .setExpiryDate(validatedExpiryDate.getExpiryMonth(), validatedExpiryDate.getExpiryYear())
                .setSecurityCode(securityCodeValidationResult.getSecurityCode())
                .build();
    }

    private CardValidator.SecurityCodeValidationResult getSecurityCodeValidationResult() {
        String unvalidatedSecurityCode = creditCardForm.getCVV();
        return Cards.VALIDATOR.validateSecurityCode(unvalidatedSecurityCode, false, null);
    }

}
