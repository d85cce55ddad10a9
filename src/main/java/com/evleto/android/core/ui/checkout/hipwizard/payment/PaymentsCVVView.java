/*
 * A closeable card that collects a CVV for a stored card and turns it into a Braintree payment
 * nonce. prepareCVV must run first: it fetches a client token, builds a BraintreeFragment and
 * registers this view for nonce and error callbacks. Each submit opens a fresh
 * TaskCompletionSource and tokenizes the CVV. The callbacks complete that source, and its
 * continuation either hands the card and nonce to the CVVNonceInterface or shows an error dialog.
 * When the card closes after a performed operation with a restaurant selected, a
 * BrandedPaymentsSupportedView is overlaid and the real close waits for its OK button.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.CardValidator2;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.payment.PaymentProvider;
import com.evleto.android.core.presenter.CardRepository;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.evleto.android.core.ui.widgets.container.CloseOptions;
import com.evleto.android.core.ui.widgets.container.CloseableCard;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.ToastUtils;
import com.lormevo.android.widgets.HipEditText;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class PaymentsCVVView extends CloseableCard implements BraintreeErrorListener, PaymentMethodNonceCreatedListener {
    private static final String TAG = "Brain";

    /**
     * Created in prepareCVV once the token arrives and null until then; destroy detaches this view
     * from it.
     */
    private BraintreeFragment braintreeFragment;

    private TextView txMessage;
    private HipEditText txCVV;
    private CustomButton btnAddCVV;

    private CVVNonceInterface cvvNonceInterface;

    private CancellationToken cancellationToken;

    /**
     * isFormLoading reports only the button's loading state, not the card-level loading started in
     * prepareCVV.
     */
    private boolean isLoading = false;

    private CardDetails selectedCard;

    /**
     * Bridges the Braintree listener callbacks into a bolts Task. It is replaced on every submit,
     * and the previous one is cancelled first, so its continuation takes the cancelled path and
     * only resets the button.
     */
    private Task<String>.TaskCompletionSource tcs;

    public interface CVVNonceInterface {
        void onCVVNonce(CardDetails cardDetails, String nonce);
    }

    public PaymentsCVVView(Context context) {
        this(context, null);
    }

    public PaymentsCVVView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentsCVVView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setTitle(context.getString(R.string.cvvForm_headerText));
        addInContainer(LayoutInflater.from(context).inflate(R.layout.payments_cvv_view, this, false));

        setBackgroundColor(getResources().getColor(R.color.white));

        txMessage = findViewById(R.id.pcv_cvv_message);
        txCVV = findViewById(R.id.pcv_cvv_form);
        txCVV.setDrawableRightClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCVV();
            }
        });

        btnAddCVV = (CustomButton) findViewById(R.id.pcv_cvv_pay);
        btnAddCVV.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        btnAddCVV.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                submit();
            }
        });

        CoreUtils.setOnDoneAction(txCVV, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                submit();
            }
        });

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, txMessage);
    }

    public void prepareCVV(final Activity activity, CardRepository cardRepository, String paymentMethodId, CardDetails cardDetails, CVVNonceInterface cvvNonceInterface, boolean justAdded, final CancellationToken cancellationToken) {
        this.cvvNonceInterface = cvvNonceInterface;
        this.selectedCard = cardDetails;
        this.cancellationToken = cancellationToken;

        // justAdded picks which subtitle explains why the CVV is needed.
        txMessage.setText(justAdded ? R.string.cvvForm_subtitleTextNewError : R.string.cvvForm_subtitleTextKnownError);

        // Loading stays on until the token fetch finishes. On success it is hidden even when the
        // fragment couldn't be created, because that path has already shown the error dialog.
        showLoading();
        cardRepository.fetchPaymentClientToken(paymentMethodId, PaymentProvider.BRAINTREE, cancellationToken).continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) {
                // Only a fetch that completed without being cancelled or failing has a usable
                // token. Every other outcome shows the server-down dialog, which closes the card
                // when either button is pressed.
                if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                    try {
                        braintreeFragment = BraintreeFragment.newInstance(activity, task.getResult());
                        braintreeFragment.addListener(PaymentsCVVView.this);
                    } catch (com.braintreepayments.api.exceptions.InvalidArgumentException e) {
                        showAlertError(getContext().getString(R.string.error_serverDown), true);
                        CoreUtils.logDebug(TAG, e.getMessage());
                    }
                    hideLoading(null);

                    // Focus and the keyboard are requested 200 ms after loading is hidden rather
                    // than at once.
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
    public void onPaymentMethodNonceCreated(PaymentMethodNonce nonce) {
        // Completes the pending submit with the nonce string, which the continuation in submit
        // then passes on.
        tcs.setResult(nonce.getNonce());
    }

    @Override
    public void onError(Exception e) {
        // Hides loading and forwards the error to the pending submit when one exists. An error
        // that arrives before any submit only hides loading.
        hideLoading(null);
        boolean isBraintreeError = e instanceof com.braintreepayments.api.exceptions.ErrorWithResponse;
        if (tcs != null) {
            tcs.setError(e);
        }
    }

    public void showFormLoading() {
        isLoading = true;
        btnAddCVV.setEnabled(false);
        TextLoadingHelper.INSTANCE.startLoading(btnAddCVV, true, false, null);
    }

    /**
     * Re-enables the button, restores its done label and stops the loading animation started by
     * showFormLoading.
     */
    public void hideFormLoading(Runnable finalized) {
        isLoading = false;
        btnAddCVV.setEnabled(true);
        btnAddCVV.setText(R.string.misc_done);
        TextLoadingHelper.INSTANCE.stopLoading(btnAddCVV);

    }

    public boolean isFormLoading() {
        return isLoading;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregisters from the Braintree fragment, the same step doClose takes, so a card that is
        // removed without being closed stops receiving callbacks.
        destroy();
    }

    @Override
    public boolean doClose(final CloseOptions closeContext) {
        destroy();

        CoreUtils.hideKeyboard(txCVV);

        if (closeContext instanceof PaymentCloseContext && ((PaymentCloseContext) closeContext).isOperationPerformed()) {

            if (CoreManager.getInstance().hasRestaurantSelected()) {

                final BrandedPaymentsSupportedView newContent = new BrandedPaymentsSupportedView(getContext());

                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                int margin = getResources().getDimensionPixelSize(R.dimen.big_margin);
                newContent.setPadding(margin, margin, margin, margin);
                newContent.setCardCloseInterface(new CloseListener() {
                    @Override
                    public void close(CloseOptions finalCloseContext) {
                        PaymentsCVVView.this.internalClose(closeContext);
                    }
                });

                // The overlay is added through post, at child index 1, filling the card with
                // match-parent size.
                post(new Runnable() {
                    @Override
                    public void run() {
                        addView(newContent, 1, params);
                    }
                });

                return false;
            }
        }

        return super.doClose(closeContext);
    }

    private void showCVV() {
        ToastUtils.showCustomToast(getContext(), LayoutInflater.from(getContext()).inflate(R.layout.cvv_info_layout, this, false), Toast.LENGTH_LONG, 0);
    }

    /**
     * Only detaches this view as a listener; the fragment itself is kept.
     */
    private void destroy() {
        if (braintreeFragment != null) {
            braintreeFragment.removeListener(this);
        }
    }

    /**
     * Each press starts a new round. If a second tap comes while a tokenize is pending, the first
     * source is cancelled, so its continuation only resets the button, and the newer source
     * receives the next nonce or error.
     */
    private void submit() {

        if (tcs != null) {
            tcs.trySetCancelled();
        }

        // The new source is made before the CVV check, so even an invalid attempt replaces and
        // cancels the pending one.
        tcs = Task.<String>create();

        if (!TextUtils.isEmpty(txCVV.getText()) && CardValidator2.isValidCvv(txCVV.getText().toString())) {
            txCVV.setErrorBg(null);
            CoreUtils.hideKeyboard(txCVV);

            showFormLoading();
            // The builder carries only the CVV, with validate set to false; the result arrives
            // through the listener callbacks, not from this call.
            com.braintreepayments.api.models.CardBuilder request = new com.braintreepayments.api.models.CardBuilder()
                    .validate(false)
                    .cvv(txCVV.getText().toString());

            com.braintreepayments.api.Card.tokenize(braintreeFragment, request);

            // A Braintree ErrorWithResponse shows the server's message and keeps the card open,
            // and any other failure shows the server-down dialog that closes it. On success
            // selectedCard and the nonce are passed on and the button stays in its loading state.
            // A cancelled task only resets the button.
            tcs.getTask().continueWith(new Continuation<String, Task<CardDetails>>() {
                @Override
                public Task<CardDetails> then(Task<String> task) {
                    if (!task.isFaulted()) {

                        if (task.isCompleted() && !task.isCancelled()) {
                            cvvNonceInterface.onCVVNonce(selectedCard, task.getResult());
                        } else {
                            hideFormLoading(null);
                        }
                    } else {
                        if (task.getError() instanceof com.braintreepayments.api.exceptions.ErrorWithResponse) {
                            showAlertError(task.getError().getMessage(), false);
                        } else {
                            showAlertError(getContext().getString(R.string.error_serverDown), true);
                        }
                        hideFormLoading(null);
                    }
                    return null;
                }
            }, cancellationToken);

        } else {
            // An empty or invalid CVV marks the field and shows a toast without contacting
            // Braintree.
            String invalidErrorText = getContext().getString(R.string.paymentForm_invalidErrorText);
            txCVV.setErrorBg(invalidErrorText);
            ToastUtils.showTopToast(getContext(), invalidErrorText);
        }
    }

    /**
     * Both dialog buttons act the same: when closeView is true either one closes the card with a
     * not-performed context, and otherwise neither closes anything. Turning off back-key and
     * outside-touch cancelling means one of the buttons must be pressed.
     */
    private void showAlertError(String message, final boolean closeView) {
        ConfirmDialog confirm = new ConfirmDialog(
                getContext(),
                getContext().getString(R.string.app_name),
                message,
                getContext().getString(R.string.misc_cancel),
                getContext().getString(R.string.misc_ok),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeView) {
                            close(new PaymentCloseContext(true, false, false));
                        }
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeView) {
                            close(new PaymentCloseContext(true, false, false));
                        }
                    }
                });

        confirm.setCancelable(false);
        confirm.setCanceledOnTouchOutside(false);
        confirm.show();
    }
}
