/*
 * A closeable card that asks for a card's security code, encrypts it with the Adyen checkout SDK
 * and passes the cipher text to a callback. prepareCVV has to run first: it starts an Adyen
 * payment, sends the SDK token to the CardRepository in exchange for a payment session token, and
 * stores that token. submit then gives the token back to the SDK, observes the PaymentSession that
 * results, and buildCardDetails encrypts the code with that session's public key and generation
 * time. Failures show a modal ConfirmDialog. Closing after a performed operation, while a
 * restaurant is selected, first shows a BrandedPaymentsSupportedView.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evleto.android.core.payment.PaymentProvider;
import com.evleto.android.core.presenter.CardRepository;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.format.CardValidator2;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.evleto.android.core.ui.widgets.container.CloseOptions;
import com.evleto.android.core.ui.widgets.container.CloseableCard;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.ToastUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.HipEditText;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.Date;

public class PaymentsCvvAdyenView extends CloseableCard {

    /**
     * Called from the session observer in submit with the card given to prepareCVV and the
     * encrypted security code; it is not called when encryption yields no card.
     */
    public interface CvvEncryptedInterface {
        void onCvvEncrypted(CardDetails cardDetails, String cypheredCvv);
    }

    private static final String TAG = "Adyen";

    private TextView txMessage;
    private HipEditText txCVV;
    private CustomButton btnAddCVV;
    private CvvEncryptedInterface cvvEncryptedInterface;
    private CardDetails selectedCard;
    /**
     * True from showFormLoading until hideFormLoading; only isFormLoading reads it.
     */
    private boolean isLoading = false;
    private Activity activity;
    /**
     * Kept from prepareCVV; the token fetch and its continuation both receive it.
     */
    private CancellationToken cancellationToken;

    /**
     * Stays null until the fetch started in prepareCVV completes successfully; submit passes it to
     * handlePaymentSessionResponse.
     */
    private String paymentSessionToken;
    private PaymentHandler paymentHandler;
    /**
     * Last session emitted by the observer in submit; buildCardDetails returns null while it is
     * still null.
     */
    private PaymentSession paymentSession;

    public PaymentsCvvAdyenView(Context context) {
        this(context, null);
    }

    public PaymentsCvvAdyenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the form into the card container, then routes the field's right drawable to the CVV
     * help toast, and routes both the button and the keyboard's done action to submit.
     */
    public PaymentsCvvAdyenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTitle(context.getString(R.string.cvvForm_headerText));
        addInContainer(LayoutInflater.from(context).inflate(R.layout.payments_cvv_view, this, false));

        setBackgroundColor(getResources().getColor(R.color.white));

        txMessage = findViewById(R.id.pcv_cvv_message);
        txCVV = findViewById(R.id.pcv_cvv_form);
        txCVV.setDrawableRightClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCVV();
            }
        });
        btnAddCVV = findViewById(R.id.pcv_cvv_pay);
        btnAddCVV.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        btnAddCVV.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                submit();
            }
        });
        // The keyboard's done action submits exactly as the button does, so both paths run the
        // same validation.
        CoreUtils.setOnDoneAction(txCVV, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                submit();
            }
        });
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, txMessage);
    }

    /**
     * isNewCard only chooses the subtitle text. The card's loading state lasts until the session
     * token arrives or an error dialog is shown.
     */
    public void prepareCVV(Activity activity, final CardRepository paymentsModule, final String restaurantId, CardDetails selectedCard, CvvEncryptedInterface cvvEncryptedInterface, final boolean isNewCard, final CancellationToken cancellationToken) {
        this.cvvEncryptedInterface = cvvEncryptedInterface;
        this.selectedCard = selectedCard;
        this.cancellationToken = cancellationToken;
        this.activity = activity;
        txMessage.setText(isNewCard ? R.string.cvvForm_subtitleTextNewError : R.string.cvvForm_subtitleTextKnownError);
        showLoading();
        // The SDK calls onRequestPaymentSession with setup parameters that carry its SDK token;
        // the backend exchanges that token, for this restaurant and the ADYEN provider, for the
        // session token that submit needs later.
        PaymentController.startPayment(activity, new PaymentSetupParametersHandler() {
            @Override
            public void onRequestPaymentSession(PaymentSetupParameters paymentSetupParameters) {
                final String token = paymentSetupParameters.getSdkToken();
                paymentsModule.fetchPaymentClientToken(restaurantId, PaymentProvider.ADYEN, token, cancellationToken).continueWith(new Continuation<String, Void>() {
                    @Override
                    public Void then(Task<String> task) {
                        // Only a completed, non-cancelled, non-faulted task stores the token. Any
                        // other outcome shows the server-down dialog with closeView true, so
                        // either button closes the card.
                        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                            paymentSessionToken = task.getResult();
                            hideLoading(null);
                            // Focusing and opening the keyboard is posted 200 ms after the loading
                            // state is hidden.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CoreUtils.showKeyboardOnFocus(txCVV);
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
                // An SDK setup failure is treated like a failed fetch: a dialog that closes the
                // card.
                showAlertError(getContext().getString(R.string.error_serverDown), true);
            }
        });
    }

    /**
     * Disables the button so it cannot submit again while the spinner runs.
     */
    public void showFormLoading() {
        isLoading = true;
        btnAddCVV.setEnabled(false);
        TextLoadingHelper.INSTANCE.startLoading(btnAddCVV, true, false, null);
    }

    /**
     * Re-enables the button and restores its done label before stopping the spinner.
     */
    public void hideFormLoading(Runnable onLoadingFinished) {
        isLoading = false;
        btnAddCVV.setEnabled(true);
        btnAddCVV.setText(R.string.misc_done);
        TextLoadingHelper.INSTANCE.stopLoading(btnAddCVV);
    }

    public boolean isFormLoading() {
        return isLoading;
    }

    @Override
    public boolean doClose(CloseOptions paymentCloseContext) {
        CoreUtils.hideKeyboard(txCVV);
        if (paymentCloseContext instanceof PaymentCloseContext && (((PaymentCloseContext) paymentCloseContext).isOperationPerformed()) && CoreManager.getInstance().hasRestaurantSelected()) {
            final BrandedPaymentsSupportedView newContent = new BrandedPaymentsSupportedView(getContext());
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int padding = getResources().getDimensionPixelSize(R.dimen.big_margin);
            newContent.setPadding(padding, padding, padding, padding);
            newContent.setCardCloseInterface(new CloseListener() {
                @Override
                public void close(CloseOptions closeContext) {
                    internalClose(paymentCloseContext);
                }
            });
            // The insertion is posted, so the child is added on a later pass of the UI loop rather
            // than during doClose.
            post(new Runnable() {
                @Override
                public void run() {
                    addView(newContent, 1, params);
                }
            });
            return false;
        }
        return super.doClose(paymentCloseContext);
    }

    private void showCVV() {
        ToastUtils.showCustomToast(getContext(), LayoutInflater.from(getContext()).inflate(R.layout.cvv_info_layout, this, false), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
    }

    /**
     * Rejects empty text or text that CardValidator2 does not accept as a CVV, marking the field
     * and showing a top toast. Otherwise it clears the mark, hides the keyboard, shows the form
     * spinner and resumes the SDK flow with the stored session token.
     */
    private void submit() {
        if (TextUtils.isEmpty(txCVV.getText()) || !CardValidator2.isValidCvv(txCVV.getText().toString())) {
            String msg = getContext().getString(R.string.paymentForm_invalidErrorText);
            txCVV.setErrorBg(msg);
            ToastUtils.showTopToast(getContext(), msg);
        } else {
            txCVV.setErrorBg(null);
            CoreUtils.hideKeyboard(txCVV);
            showFormLoading();

            PaymentController.handlePaymentSessionResponse(activity, paymentSessionToken, new StartPaymentParametersHandler() {
                @Override
                public void onPaymentInitialized(StartPaymentParameters startPaymentParameters) {
                    // The handler comes from the payment reference and is bound to the hosting
                    // activity.
                    paymentHandler = startPaymentParameters.getPaymentReference().getPaymentHandler(activity);
                    // The observer follows the activity's lifecycle. Each session it emits repeats
                    // the encryption and, on success, the callback.
                    paymentHandler.getPaymentSessionObservable().observe(activity, new Observer<PaymentSession>() {
                        @Override
                        public void onChanged(PaymentSession paymentSession) {
                            PaymentsCvvAdyenView.this.paymentSession = paymentSession;
                            EncryptedCard encryptedCard = null;
                            try {
                                // buildCardDetails may return null here, for example when
                                // validation fails or encryption throws; that case shows an error
                                // below instead of calling back.
                                encryptedCard = buildCardDetails();
                            } catch (EncryptionException e) {
                                e.printStackTrace();
                            }

                            // Loading is hidden before the result is checked, so both outcomes
                            // leave the button enabled.
                            hideFormLoading(null);
                            if (encryptedCard == null) {
                                showAlertError(getContext().getString(R.string.paymentForm_invalidErrorText), false);
                                return;
                            }
                            cvvEncryptedInterface.onCvvEncrypted(selectedCard, encryptedCard.getEncryptedSecurityCode());
                        }
                    });
                }

                @Override
                public void onError(CheckoutException e) {
                    // Shows the SDK's own message with closeView false, so the card stays open and
                    // the user can retry.
                    hideFormLoading(null);
                    showAlertError(e.getMessage(), false);
                }
            });
        }
    }

    /**
     * Both dialog buttons do the same thing: close the card with a fresh PaymentCloseContext if
     * closeView is true, and otherwise only dismiss the dialog.
     */
    private void showAlertError(String errorMessage, final boolean closeView) {
        ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                getContext().getString(R.string.app_name),
                errorMessage,
                getContext().getString(R.string.misc_cancel),
                getContext().getString(R.string.misc_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeView) {
                            close(new PaymentCloseContext(true, false, false));
                        }
                    }
                }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeView) {
                    close(new PaymentCloseContext(true, false, false));
                }
            }
        });
        // With back and outside taps disabled, the user has to choose one of the two buttons.
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
    }

    /**
     * Returns null when there is no session yet or when Adyen's validator rejects the code.
     * Otherwise it builds a Card holding only the security code and encrypts it with the session's
     * generation time and public key.
     */
    public EncryptedCard buildCardDetails() throws EncryptionException {
        if (paymentSession == null)
            return null;

        // Validate inputs and build unencrypted card data from it.
        final CardValidator.SecurityCodeValidationResult result =
                Cards.VALIDATOR.validateSecurityCode(
                        txCVV.getText().toString(),
                        false,
                        null
                );
        // Any validity other than VALID gives null, which the caller reports as invalid input.
        if (result.getValidity() != CardValidator.Validity.VALID) {
            // Invalid input.
            return null;
        }

        Card unencryptedCard = new Card.Builder()
                .setSecurityCode(result.getSecurityCode())
                .build();

        // Encrypt card data.
        final Date generationTime = paymentSession.getGenerationTime();
        // A session without a public key makes Objects.requireNonNull throw a NullPointerException
        // with this message; it is not turned into a null result.
        final String publicKey = java.util.Objects.requireNonNull(
                paymentSession.getPublicKey(),
                "Public key for card payments has not been generated."
        );

        // call() on the object returned by encryptFields performs the encryption.
        // EncryptionException passes through unchanged, and any other exception is wrapped in a
        // RuntimeException.
        try {
            return Cards.ENCRYPTOR.encryptFields(unencryptedCard, generationTime, publicKey).call();
        } catch (EncryptionException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt card.", e);
        }
    }
}
