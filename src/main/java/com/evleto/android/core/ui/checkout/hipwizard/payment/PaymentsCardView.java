/*
 * Collects card details in a closeable card view, tokenizes them through a Braintree fragment and
 * sends the resulting nonce to a CardRepository for the chosen restaurant. preparePayments must
 * run first: it fetches a Braintree client token and creates the fragment with this view as its
 * nonce and error listener. submit and getCVVNonce each start a tokenize call and place a
 * TaskCompletionSource in the shared tcs field. onPaymentMethodNonceCreated and onError complete
 * that field, so the card nonce and the optional CVV-only nonce arrive one after the other through
 * it. destroy unregisters the listener on close and on detach.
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

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.PaymentMethodNonce;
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

public class PaymentsCardView extends CloseableCard implements BraintreeErrorListener, PaymentMethodNonceCreatedListener {
    private CardFormView creditCardForm;
    private LoadingButton btnAddCard;
    private boolean isLoading = false;
    private CancellationToken cancellationToken;
    private CardRepository paymentsModule;
    private AddCardCallback addCardInterface;
    private String restaurantId;
    /**
     * Null until the client token fetch succeeds, and null again after removeBraintreeFragment.
     */
    private BraintreeFragment braintreeFragment;
    private Activity activity;
    /**
     * Pending result of the tokenize call in flight. submit replaces it, getCVVNonce may replace
     * it again, and only the listener callbacks complete it.
     */
    private Task<String>.TaskCompletionSource tcs;
    /**
     * When true, a second tokenize of the CVV alone follows the card nonce.
     */
    private boolean doGetCVVNonce = false;

    public PaymentsCardView(Context context) {
        this(context, null);
    }

    public PaymentsCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentsCardView(final Context context, AttributeSet attrs, int defStyleAttr) {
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
     * Stores the collaborators that submit relies on and keeps loading shown until the client
     * token fetch ends.
     */
    public void preparePayments(final Activity activity, final CardRepository paymentsModule, final String restaurantId, final AddCardCallback addCardInterface, boolean mustShowMakeDefaultCheck,
                                boolean doGetCVVNonce, CancellationToken cancellationToken) {
        this.paymentsModule = paymentsModule;
        this.cancellationToken = cancellationToken;
        this.addCardInterface = addCardInterface;
        this.restaurantId = restaurantId;
        this.doGetCVVNonce = doGetCVVNonce;
        this.activity = activity;

        if (mustShowMakeDefaultCheck) {
            creditCardForm.showMakeDefault();
        }

        showLoading();

        paymentsModule.fetchPaymentClientToken(restaurantId, PaymentProvider.BRAINTREE, cancellationToken).continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                // On success the fragment is built from the token. If Braintree rejects the token
                // the closing error dialog opens, but loading is still hidden and the keyboard
                // still requested below.
                if (!task.isFaulted() && task.isCompleted() && !task.isCancelled()) {
                    try {
                        braintreeFragment = BraintreeFragment.newInstance(activity, task.getResult());
                        braintreeFragment.addListener(PaymentsCardView.this);
                    } catch (InvalidArgumentException exception) {
                        showAlertError(getContext().getString(R.string.error_serverDown), true);
                    }

                    hideLoading(null);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            creditCardForm.showKeyboard();
                        }
                    }, 200);
                } else {
                    // A faulted or cancelled token fetch shows the server-down dialog, which
                    // closes the view when dismissed.
                    showAlertError(getContext().getString(R.string.error_serverDown), true);
                }
                return null;
            }
        }, cancellationToken);
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        if (tcs != null) {
            tcs.setResult(paymentMethodNonce.getNonce());
        }
    }

    @Override
    public void onError(Exception error) {
        hideLoading(null);

        boolean isExternalError = (error instanceof com.braintreepayments.api.exceptions.ErrorWithResponse);

        if (tcs != null) {
            tcs.setError(error);
        }
    }

    public void showFormLoading() {
        isLoading = true;

        btnAddCard.setEnabled(false);
        btnAddCard.startLoading();
    }

    public void hideFormLoading(Runnable onDismiss) {
        isLoading = false;

        btnAddCard.setEnabled(true);
        btnAddCard.setText(getResources().getString(R.string.misc_done));
        btnAddCard.stopLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        destroy();
    }

    @Override
    public boolean doClose(CloseOptions paymentCloseContext) {
        destroy();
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
     * Removes the fragment through the activity's fragment manager and nulls the field. A second
     * call then does nothing, and destroy skips removeListener.
     */
    private void removeBraintreeFragment(Activity activity) {
        if (braintreeFragment != null) {
            activity.getFragmentManager().beginTransaction().remove(braintreeFragment).commit();
            braintreeFragment = null;
        }
    }

    private void destroy() {
        if (braintreeFragment != null) {
            braintreeFragment.removeListener(this);
        }
    }

    /**
     * Cancels any tcs still pending from an earlier tap, so that earlier chain takes its cancelled
     * branch and calls hideFormLoading. A fresh tcs is made before the validity check; an invalid
     * form then returns without tokenizing.
     */
    private void submit() {
        if (tcs != null) { // knock down any ongoing process.
            tcs.trySetCancelled();
        }

        tcs = Task.create();

        if (!creditCardForm.isCreditCardValid()) {
            return;
        }

        CoreUtils.hideKeyboard(creditCardForm);
        showFormLoading();

        // The nonce arrives through onPaymentMethodNonceCreated or onError
        CardBuilder cardBuilder = new CardBuilder()
            .cardNumber(creditCardForm.getCardNumber())
            .expirationDate(creditCardForm.getExpirationDate())
            .cvv(creditCardForm.getCVV());
        com.braintreepayments.api.Card.tokenize(braintreeFragment, cardBuilder);

        tcs.getTask().continueWith(new Continuation<String, Task<CardDetails>>() {
            @Override
            public Task<CardDetails> then(Task<String> cardNonceTask) throws Exception {
                // A tokenize failure keeps the view open. ErrorWithResponse errors show their own
                // message; all others show the server-down text.
                if (cardNonceTask.isFaulted()) {
                    if (cardNonceTask.getError() instanceof com.braintreepayments.api.exceptions.ErrorWithResponse) {
                        showAlertError(cardNonceTask.getError().getMessage(), false);
                    } else {
                        showAlertError(getContext().getString(R.string.error_serverDown), false);
                    }
                    hideFormLoading(null);
                } else if (cardNonceTask.isCompleted() && !cardNonceTask.isCancelled()) {

                    // Only a successful card nonce continues. getCVVNonce may swap tcs here, which
                    // does not affect cardNonceTask because it has already completed.
                    getCVVNonce().continueWith(new Continuation<String, Void>() {
                        @Override
                        public Void then(Task<String> cvvNonce) throws Exception {
                            if (cvvNonce.isFaulted()) {
                                handleBraintreeError(cvvNonce.getError());
                            } else if (cvvNonce.isCompleted() && !cvvNonce.isCancelled()) {
                                // The card nonce, the make-default choice and the CVV result go to
                                // the repository. A fault here or in the CVV step goes through
                                // handleBraintreeError, which closes the view once the dialog is
                                // dismissed.
                                paymentsModule.addBraintreeCard(restaurantId, cardNonceTask.getResult(), creditCardForm.isMakeDefault(), cvvNonce.getResult(), cancellationToken).continueWith(new Continuation<CardDetails, Void>() {
                                    @Override
                                    public Void then(Task<CardDetails> task) throws Exception {
                                        if (task.isFaulted()) {
                                            handleBraintreeError(task.getError());
                                        } else if (task.isCompleted() && !task.isCancelled()) {
                                            finishAddedCard();
                                        }
                                        return null;
                                    }
                                });
                            }
                            return null;
                        }
                    }, cancellationToken);
                } else {
                    // A cancelled card nonce task, such as one cancelled by a newer submit, only
                    // re-enables the button.
                    hideFormLoading(null);
                }
                return null;
            }
        }, cancellationToken);
    }

    /**
     * ConfigurationException errors also drop the Braintree fragment. Every error here closes the view
     * once the dialog is dismissed.
     */
    private void handleBraintreeError(Exception e) {
        if (e instanceof com.braintreepayments.api.exceptions.ConfigurationException) {
            removeBraintreeFragment(activity);
        }
        showAlertError(e.getMessage(), true);
        hideFormLoading(null);
    }

    /**
     * Passes the make-default choice as read when the upload finishes, not when submit ran.
     */
    private void finishAddedCard() {
        CoreUtils.hideKeyboard(this);
        addCardInterface.onSuccess(creditCardForm.isMakeDefault());
    }

    /**
     * With doGetCVVNonce off, returns an already-completed task so the chain moves on at once
     * without a second tokenize. With it on, a new tcs goes into the shared field before
     * tokenizing again, and the listener callbacks complete that task.
     */
    private Task<String> getCVVNonce() {
        if (!doGetCVVNonce) { // We will only build CVV nonce if necessary
            Task<String>.TaskCompletionSource tcs = Task.create();
            tcs.setResult(""); // we set empty string
            return tcs.getTask();
        } else {
            if (tcs != null) { // knock down any ongoing process.
                tcs.trySetCancelled();
            }

            tcs = Task.create();

            // Validation is off and number and expiry are null, so this builder carries only the
            // form's CVV.
            CardBuilder builder = new CardBuilder()
                .validate(false)
                .cardNumber(null)
                .expirationDate(null)
                .cvv(creditCardForm.getCVV());

            com.braintreepayments.api.Card.tokenize(braintreeFragment, builder);

            return tcs.getTask();
        }
    }

    /**
     * Both buttons close the card with a PaymentCloseContext whose first flag is true, but only
     * when closeView is set. Back and outside touches are disabled, so the user must press a
     * button.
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

}
