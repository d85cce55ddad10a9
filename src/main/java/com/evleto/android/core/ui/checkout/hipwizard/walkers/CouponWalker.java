/*
 * Runs a two-step coupon wizard. The first step takes a code, validates it through an ItemLoader
 * obtained by signal, and stores the resulting Order3 in the bundle. The second step shows that
 * coupon and, when its button is pressed, triggers ADD_COUPON with the coupon and the
 * CREATE_GROUP_ORDER flag. The walker listens under its TAG for CHECKOUT_GO_TO_PHONE, which
 * finishes the wizard, and for CART_VALIDATE_COUPON, which reruns validation when the code step is
 * current. On finishing it posts the removal of both subscriptions to a Handler and then calls the
 * optional close listener.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.ui.checkout.CouponView;
import com.evleto.android.core.ui.widgets.ItemLoader;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepView;
import com.lormevo.android.widgets.walker.StepWalker;

public class CouponWalker extends StepWalker implements SignalBus.SignalListener {

    /**
     * Bundle key for the validated Order3. CouponWalkerStep writes it and AddCouponWalkerStep
     * reads it.
     */
    public static final String COUPON = "coupon";
    /**
     * Bundle key read by both the loader call and the ADD_COUPON trigger. It defaults to false
     * when absent.
     */
    public static final String CREATE_GROUP_ORDER = "create_group_order";
    /**
     * Used as the subscriber key, so every CouponWalker shares the same subscription slot on each
     * event.
     */
    private static final String TAG = "CouponWalker";
    private BaseDialog.OnCloseListener closeInterface;

    public CouponWalker(ViewGroup wizardContainer, Bundle data) {
        super(null, wizardContainer, data);
        Builder builder = new Builder();
        builder.addStep(CouponWalkerStep.class, false);
        builder.addStep(AddCouponWalkerStep.class, false);
        setSteps(builder.getSteps());

        // Unsubscribing first drops any listener left under this TAG by an earlier walker before
        // this instance registers.
        getSandBox().getConfig().unsubscribe(EventType.CHECKOUT_GO_TO_PHONE, TAG);
        getSandBox().getConfig().subscribe(EventType.CHECKOUT_GO_TO_PHONE,
                TAG, this);

        getSandBox().getConfig().unsubscribe(EventType.CART_VALIDATE_COUPON, TAG);
        getSandBox().getConfig().subscribe(EventType.CART_VALIDATE_COUPON, TAG, this);
    }

    /**
     * Set by the hosting container; it is called at the end of onFinished so the dialog closes
     * together with the wizard.
     */
    public void setCloseInterface(BaseDialog.OnCloseListener closeInterface) {
        this.closeInterface = closeInterface;
    }

    @Override
    public void onSignalTriggered(EventType eventType, Object... args) {
        switch (eventType) {
            case CHECKOUT_GO_TO_PHONE:
                onFinished();
                break;
            case CART_VALIDATE_COUPON:
                // On the coupon display step the validation event is ignored, because only the
                // code entry step has a code to check.
                View stepInstance = getCurrentStepInstance();
                if(stepInstance != null && stepInstance instanceof CouponWalkerStep) {
                    ((CouponWalkerStep) stepInstance).verifyCoupon();
                }
                break;
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                getSandBox().getConfig().unsubscribe(EventType.CHECKOUT_GO_TO_PHONE, TAG);
                getSandBox().getConfig().unsubscribe(EventType.CART_VALIDATE_COUPON, TAG);
            }
        });
        if(closeInterface != null) closeInterface.onClose();
    }

    private static CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * Code entry step. Both the keyboard done action and the debounced apply button lead to
     * verifyCoupon, and the button shows a loading state while a request runs.
     */
    public static class CouponWalkerStep extends StepView implements LoadingController {

        private CustomButton btnApplyCoupon;
        private EditText txCoupon;
        private TextView txMessage;
        private boolean isLoading;
        /**
         * Null until the first validation. Each validation cancels the previous source and
         * replaces it.
         */
        private CancellationTokenSource cancellationTokenSource;

        public CouponWalkerStep(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.ckt_coupon_step, this);
            btnApplyCoupon = (CustomButton) findViewById(R.id.ccs_apply_coupon);
            txCoupon = (EditText) findViewById(R.id.ccs_coupon);
            txMessage = (TextView) findViewById(R.id.ccs_message);
            txCoupon.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only an emptied field clears and hides the old message; editing the text to
                    // another non-empty value leaves it visible.
                    if (TextUtils.isEmpty(s)) {
                        txMessage.setText("");
                        txMessage.setVisibility(GONE);
                    }
                }
            });
            CoreUtils.setOnDoneAction(txCoupon, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    verifyCoupon();
                }
            });
            ((TextView) findViewById(R.id.ccs_title)).
                    setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            btnApplyCoupon.
                    setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
            txMessage.
                    setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
            btnApplyCoupon.setColors(getResources().getColor(R.color.main_color),
                    getResources().getColor(R.color.sp_bg_button_pressed));
            btnApplyCoupon.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    verifyCoupon();
                }
            });
            focusField();
        }

        @Override
        public void showLoading() {
            // The disabled state, the verifying label and isLoading are applied inside the
            // runnable handed to TextLoadingHelper rather than directly.
            TextLoadingHelper.INSTANCE.startLoading(btnApplyCoupon, true,
                    true, new Runnable() {
                        @Override
                        public void run() {
                            btnApplyCoupon.setEnabled(false);
                            btnApplyCoupon.
                                    setCustomText(R.string.checkout_orderSummary_coupon_verifying);
                            isLoading = true;
                        }
                    });

        }

        @Override
        public void hideLoading(Runnable hideRunnable) {
            // Restores the enabled button and the verify label and stops the animation, whatever
            // state the loading was in.
            btnApplyCoupon.setEnabled(true);
            btnApplyCoupon.
                    setCustomText(getContext().getString(R.string.checkout_orderSummary_coupon_verifyCoupon));
            TextLoadingHelper.INSTANCE.stopLoading(btnApplyCoupon);
            isLoading = false;
        }

        public boolean isLoading() {
            return isLoading;
        }

        @Override
        public void onDone() {
            // The keyboard is hidden before the base onDone so that it is not left open when this
            // step ends.
            CoreUtils.hideKeyboard(txCoupon);
            super.onDone();
        }

        public void verifyCoupon() {
            // The code is trimmed first, so input made only of spaces counts as empty. It shows
            // the required-field error and sends no request.
            final String couponCode = txCoupon.getText().toString().trim();
            if (TextUtils.isEmpty(couponCode)) {
                txCoupon.setError(getContext().getResources().
                        getString(R.string.error_requiredField));
            } else {
                txCoupon.setError(null);
                // The ItemLoader comes back as args[0] of this one-off listener. Only then is the
                // previous request cancelled and the new load started with the group-order flag.
                getSandBox().getConfig().requestSignal(EventType.GET_COUPON_PROVIDER, new SignalBus.SignalListener() {
                    @Override
                    public void onSignalTriggered(EventType eventType, Object... args) {
                        ItemLoader itemLoader = (ItemLoader) args[0];
                        // Cancel previous call
                        if(cancellationTokenSource != null) cancellationTokenSource.cancel();
                        // Create new cancellation token
                        cancellationTokenSource = new CancellationTokenSource();
                        showLoading();
                        itemLoader.load(couponCode, getData(). getBoolean(CREATE_GROUP_ORDER, false),
                                cancellationTokenSource.getToken()).continueWith(new Continuation<Order3, Void>() {
                            @Override
                            public Void then(Task<Order3> task) {
                                hideLoading(null);
                                CoreUtils.hideKeyboard(txCoupon);
                                // A cancelled task only hides the loading state and the keyboard.
                                // It shows no message and does not advance.
                                if (!task.isCancelled()) {
                                    if (task.isCompleted() && !task.isFaulted()) {
                                        Order3 dinerCoupon = task.getResult();
                                        // The coupon is stored before onDone so that the next step
                                        // can read it under COUPON in its setData.
                                        getData().putSerializable(COUPON, dinerCoupon);
                                        onDone();
                                    } else {
                                        // The error's own message is the default. SECURITY opens a
                                        // login confirmation whose listener fires
                                        // COUPON_SHOW_LOGIN, INVALID_PHONE_NUMBER keeps the
                                        // default, and SERVER_COMMUNICATION_ERROR swaps in the
                                        // server-down text. Non-API errors also keep the default,
                                        // and in every branch the message is then shown under the
                                        // field.
                                        String message = task.getError().getMessage();
                                        if (task.getError() instanceof ApiException) {
                                            ApiException apiException = (ApiException) task.getError();
                                            if (apiException.getErrorType() == ErrorType.SECURITY) {
                                                new ConfirmDialog(getContext(), R.string.app_name,
                                                        R.string.
                                                                checkout_orderSummary_coupon_loginRequired,
                                                        R.string.misc_no,
                                                        R.string.misc_yes,
                                                        new OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                getSandBox().getConfig().fire(EventType.COUPON_SHOW_LOGIN);
                                                            }
                                                        },
                                                        null)
                                                        .show();
                                            } else {
                                                if (apiException.getErrorType() ==
                                                        ErrorType.INVALID_PHONE_NUMBER) {
                                                    // Do nothing
                                                } else if (apiException.getErrorType() ==
                                                        ErrorType.SERVER_COMMUNICATION_ERROR) {
                                                    message = getContext().getString(R.string.error_serverDown);
                                                }
                                            }
                                        }
                                        txMessage.setText(message);
                                        txMessage.setVisibility(VISIBLE);
                                    }
                                }
                                return null;
                            }
                        }, cancellationTokenSource.getToken());
                        
                    }
                });
            }
        }

        private void focusField() {
            txCoupon.requestFocus();
            // Focus is requested at once, but the keyboard is shown 100 ms later through a post on
            // this view.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    CoreUtils.showKeyboardOnFocus(txCoupon);
                }
            }, 100);
        }
    }

    /**
     * Confirmation step that displays the coupon stored by the previous step, with a full-width
     * apply button.
     */
    public static class AddCouponWalkerStep extends StepView {

        private CouponView couponView;

        public AddCouponWalkerStep(Context context) {
            super(context);
            couponView = new CouponView(context);
            addView(couponView);
        }

        @Override
        public void setData(Bundle data) {
            super.setData(data);
            // Read after super.setData so that it comes from the bundle just supplied. The final
            // local is what the click listener captures.
            final Order3 dinerCoupon = (Order3) getData().getSerializable(COUPON);
            couponView.bindCoupon(dinerCoupon, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The coupon and the group flag are sent together with ADD_COUPON before the
                    // step ends through onDone.
                    getSandBox().getConfig().trigger(EventType.ADD_COUPON, dinerCoupon,
                            getData().getBoolean(CREATE_GROUP_ORDER, false));
                    onDone();
                }
            }, getResources().getString(R.string.checkout_orderSummary_coupon_apply), CouponView.ButtonStyle.FULL_WIDTH);
        }
    }

}
