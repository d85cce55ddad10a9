/*
 * Runs an email-validation flow as a series of wizard steps. The constructor picks an opening step
 * from flags in the bundle. The walker then reacts to three bus events, resend, error and success,
 * by appending message or code-entry steps and advancing. The nested code-entry step sends the
 * typed code to the session's totals and fires VALIDATION_SUCCESS on acceptance, or shows a dialog
 * otherwise; its resend link fires VALIDATION_RESENT, which the walker handles. When the flow
 * ends, VALIDATION_FINISH is triggered with the caller's group key and the optional completion
 * callback runs.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import bolts.CancellationTokenSource;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepView;
import com.lormevo.android.widgets.walker.StepWalker;

/**
 * Listens on the session's config bus only between construction and onFinished; the constructor
 * adds the subscriptions and onFinished removes them.
 */
public class EmailValidationWalker extends StepWalker implements SignalBus.SignalListener {

    /**
     * Bundle key holding the caller's group key, written by the constructor and sent by finish()
     * with VALIDATION_FINISH.
     */
    private static final String SOURCE_KEY = "source_key";

    /**
     * Bundle flags read elsewhere in the walker: LOGIN_WARN and SHOW_ERROR choose the opening
     * step, SHOW_SUCCESS decides what VALIDATION_SUCCESS does, ERROR_MESSAGE carries the opening
     * error text, and SEND_TITLE overrides the code step's title.
     */
    public static final String LOGIN_WARN = "login_warn";
    public static final String SHOW_ERROR = "show_error";
    public static final String SHOW_SUCCESS = "show_success";
    public static final String ERROR_MESSAGE = "error_message";
    public static final String SEND_TITLE = "send_title";

    /**
     * Optional callback run at the end of finish(); when it is null nothing extra happens.
     */
    private Completable doneInterface;
    /**
     * Source for resend requests; each new resend cancels the previous source before creating a
     * fresh one, so an earlier request still in flight is asked to stop.
     */
    private CancellationTokenSource ctsValidate = new CancellationTokenSource();

    public EmailValidationWalker(ViewGroup walkView, String groupKey, Bundle bundle) {
        super(null, walkView, bundle);

        // The group key goes into the caller's own bundle, so that bundle must be non-null and is
        // modified.
        bundle.putString(SOURCE_KEY, groupKey);

        getSandBox().getConfig().unsubscribeObject(EventType.VALIDATION_RESENT, this);
        getSandBox().getConfig().subscribeObject(EventType.VALIDATION_RESENT, this, this);
        getSandBox().getConfig().unsubscribeObject(EventType.VALIDATION_ERROR, this);
        getSandBox().getConfig().subscribeObject(EventType.VALIDATION_ERROR, this, this);
        getSandBox().getConfig().unsubscribeObject(EventType.VALIDATION_SUCCESS, this);
        getSandBox().getConfig().subscribeObject(EventType.VALIDATION_SUCCESS, this, this);

        // Runs last because it reads the flags from the bundle already passed to the base class.
        buildWalker();
    }

    @Override
    public void onSignalTriggered(EventType type, Object... args) {
        // VALIDATION_RESENT requests a new code. On success, a confirmation step and a fresh code
        // step are appended. On a fault, an error step is appended. A cancelled task, or a fault
        // with no error object, leaves the current step as it is.
        switch (type) {
            case VALIDATION_RESENT:
                ctsValidate.cancel();
                ctsValidate = new CancellationTokenSource();
                getSandBox().getTotals().resendValidationCode(ctsValidate.getToken()).continueWith(task -> {
                    if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                        showResent();
                    } else {
                        if (task.isFaulted() && task.getError() != null) {
                            // An abuse error passes null, so buildErrorData uses the generic error
                            // text instead of the server's message.
                            if (task.getError() instanceof ApiException && ((ApiException) task.getError()).getErrorType() == ErrorType.ABUSE_ERROR) {
                                showError(null);
                            } else {
                                showError(task.getError().getMessage());
                            }
                        }
                    }
                    return null;
                });
                break;
            case VALIDATION_ERROR:
                // Expects the message as the first argument; a null message shows the default
                // error details.
                showError((String) args[0]);
                break;
            case VALIDATION_SUCCESS:
                CoreUtils.logDebug("UPDATE", "emailvalidationwalker done VALIDATION_SUCCESS");
                // When SHOW_SUCCESS is absent or false, the flow completes at once and finish
                // notifies listeners; when it is true, a success screen is shown first.
                if (getData().getBoolean(SHOW_SUCCESS, false)) {
                    showSuccess();
                } else {
                    done();
                    finish();
                }
                break;
        }
    }

    @Override
    public void done() {
        // The outcome depends on the current step's tag. On the login notice, continuing sends a
        // code and moves to code entry only once the request succeeds. On an error or success
        // message, it ends the flow. Any other step defers to the base walker.
        if (Tags.VALIDATE.getValue().equals(getCurrentStep().getStepTag())) {
            ctsValidate.cancel();
            ctsValidate = new CancellationTokenSource();
            getSandBox().getTotals().resendValidationCode(ctsValidate.getToken()).continueWith(task -> {
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    // The code-entry step is appended only after the server accepted the resend,
                    // then the walker advances to it.
                    add(SendCodeWalkerStep.class, false);
                    next();
                } else {
                    if (task.isFaulted() && task.getError() != null) {
                        if (task.getError() instanceof ApiException && ((ApiException) task.getError()).getErrorType() == ErrorType.ABUSE_ERROR) {
                            showError(null);
                        } else {
                            showError(task.getError().getMessage());
                        }
                    }
                }
                return null;
            });
        } else if (Tags.ERROR.getValue().equals(getCurrentStep().getStepTag()) ||
                Tags.SUCCESS.getValue().equals(getCurrentStep().getStepTag())) {
            finish();
        } else {
            super.done();
        }
    }

    @Override
    public void onFinished() {
        // Base cleanup runs first; then the three constructor subscriptions are dropped, so bus
        // events no longer reach this walker.
        super.onFinished();

        getSandBox().getConfig().unsubscribeObject(EventType.VALIDATION_RESENT, this);
        getSandBox().getConfig().unsubscribeObject(EventType.VALIDATION_ERROR, this);
        getSandBox().getConfig().unsubscribeObject(EventType.VALIDATION_SUCCESS, this);
    }

    public void setDoneInterface(Completable doneInterface) {
        this.doneInterface = doneInterface;
    }

    private void finish() {
        // Sends the group key stored by the constructor, so listeners can tell which flow
        // finished.
        getSandBox().getConfig().trigger(EventType.VALIDATION_FINISH, getData().getString(SOURCE_KEY));
        if (doneInterface != null)
            doneInterface.done();
    }

    private void buildWalker() {
        StepWalker.Builder builder = new StepWalker.Builder();

        // Exactly one opening step is chosen, and LOGIN_WARN wins over SHOW_ERROR. For example, a
        // bundle with both flags true opens the notice step and ignores ERROR_MESSAGE. With
        // neither flag set, the flow starts directly on code entry.
        if (getData().getBoolean(LOGIN_WARN)) {
            // Stored so that the code step shown after the notice reuses the notice title.
            getData().putString(SEND_TITLE, getContext().getResources().getString(R.string.auth_emailValidation_notice_title));

            // The walker_ keys are shared bundle entries that feed the message step's text, so
            // each later message step overwrites these values.
            getData().putString("walker_title", getContext().getString(R.string.auth_emailValidation_notice_title));
            getData().putString("walker_message", getContext().getString(R.string.auth_emailValidation_notice_details));
            getData().putString("walker_continue", getContext().getString(R.string.auth_emailValidation_notice_mainAction));
            getData().putBoolean("walker_show_loading", true);

            // The VALIDATE tag is what done() checks before sending a code on continue.
            builder.addTaggedStep(MessageWalkerStep.class, Tags.VALIDATE.getValue());
        } else if (getData().getBoolean(SHOW_ERROR)) {
            buildErrorData(getData().getString(ERROR_MESSAGE));

            builder.addTaggedStep(MessageWalkerStep.class, Tags.ERROR.getValue());
        } else {
            builder.addStep(SendCodeWalkerStep.class, false);
        }

        setSteps(builder.getSteps());
    }

    /**
     * Reads the current session on every call instead of caching it; it is static so the nested
     * step can call it as well.
     */
    private static CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    private void showError(String message) {
        buildErrorData(message);

        // The ERROR tag makes the step's continue action reach the finishing branch in done().
        add(MessageWalkerStep.class, Tags.ERROR.getValue());
        next();
    }

    private void showResent() {
        getData().putString("walker_title", getContext().getString(R.string.auth_emailValidation_resentCode_success_title));
        getData().putString("walker_message", getContext().getString(R.string.auth_emailValidation_resentCode_success_details));
        getData().putString("walker_continue", getContext().getString(R.string.auth_emailValidation_resentCode_success_mainAction));

        // The confirmation appears first and the code-entry step follows it; SEND_TITLE is reset
        // to the notice title before the code step is added so that step reads it.
        add(MessageWalkerStep.class, false);
        getData().putString(SEND_TITLE, getContext().getResources().getString(R.string.auth_emailValidation_notice_title));
        add(SendCodeWalkerStep.class, false);
        next();
    }

    private void buildErrorData(String message) {
        getData().putString("walker_title", getContext().getString(R.string.auth_emailValidation_resentCode_error_title));
        // A null message falls back to the generic error details string.
        getData().putString("walker_message", message == null ? getContext().getString(R.string.auth_emailValidation_resentCode_error_details) : message);
        getData().putString("walker_continue", getContext().getString(R.string.auth_emailValidation_resentCode_error_mainAction));
    }

    private void showSuccess() {
        getData().putString("walker_title", getContext().getString(R.string.auth_emailValidation_success_title));
        getData().putString("walker_message", getContext().getString(R.string.auth_emailValidation_success_details));
        getData().putString("walker_continue", getContext().getString(R.string.auth_emailValidation_success_mainAction));

        // The SUCCESS tag makes done() finish the flow when the user continues.
        add(MessageWalkerStep.class, Tags.SUCCESS.getValue());
        next();
    }

    /**
     * String values compared against the current step's tag in done().
     */
    private enum Tags {
        VALIDATE("validate"),
        ERROR("error"),
        SUCCESS("success");

        private String val;
        Tags(String value) {
            val = value;
        }
        public String getValue() {
            return val;
        }
    }

    /**
     * ======================================================
     * SEND CODE WALKER STEP
     * ======================================================
     */

    public static class SendCodeWalkerStep extends StepView {

        /**
         * Source for validation requests; each submission cancels the previous one and creates a
         * new source.
         */
        private CancellationTokenSource cts = new CancellationTokenSource();
        private TextView txTitle, txMessage;
        private EditText txCode;
        private CustomButton btnSend;
        private TextView txResend;

        public SendCodeWalkerStep(Context context) {
            this(context, null);
        }

        public SendCodeWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SendCodeWalkerStep(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // Inflates the layout into this view; the lookups below need those ids to exist in
            // that layout.
            LayoutInflater.from(context).inflate(R.layout.email_validation_enter_code, this);

            setClickable(true);
            txTitle = findViewById(R.id.evec_title);
            txMessage = findViewById(R.id.evec_message);
            btnSend = findViewById(R.id.evec_send);
            txCode = findViewById(R.id.evec_code);
            txResend = findViewById(R.id.evec_resend);

            txTitle.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, txMessage);
            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, btnSend, txResend);
            btnSend.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));

            Dimens.INSTANCE.underline(txResend);

            // The resend link does not contact the server itself; it fires VALIDATION_RESENT, and
            // the walker performs the request.
            txResend.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    CoreUtils.hideKeyboard(txCode);
                    CoreManager.getInstance().getSession().getConfig().fire(EventType.VALIDATION_RESENT);
                }
            });

            // Only the keyboard's Done action submits; returning false for other actions leaves
            // them to default handling.
            txCode.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CoreUtils.logDebug("UPDATE", "validateEmail txCode");
                    validateEmail();
                    return true;
                }
                return false;
            });

            btnSend.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    CoreUtils.logDebug("UPDATE", "validateEmail btnSend");
                    validateEmail();
                }
            });
        }

        @Override
        public void setData(Bundle args) {
            super.setData(args);

            // The title changes only when SEND_TITLE is non-empty; otherwise the layout's own
            // title stays.
            if (!TextUtils.isEmpty(getData().getString(SEND_TITLE))) {
                txTitle.setText(getData().getString(SEND_TITLE));
            }
        }

        private void validateEmail() {
            CoreUtils.logDebug("UPDATE", "validateEmail called");
            String code = txCode.getText().toString();
            CheckoutScreen sandbox = getSandBox();

            // An empty code sets a required-field error on the input and sends no request.
            if (!TextUtils.isEmpty(code)) {
                txCode.setError(null);

                cts.cancel();
                cts = new CancellationTokenSource();

                // The button stays disabled and loading until a result arrives; it is re-enabled
                // when the code is rejected or the task faults.
                btnSend.setEnabled(false);
                TextLoadingHelper.INSTANCE.startLoading(btnSend, true, false, null);
                sandbox.getTotals().validateEmail(code, cts.getToken()).continueWith(task -> {
                    CoreUtils.hideKeyboard(txCode);
                    if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                        CoreUtils.logDebug("UPDATE", "validateEmail success");
                        // A true result fires VALIDATION_SUCCESS for the walker to handle; false
                        // means the server rejected the code and a dialog says so.
                        if (task.getResult()) {
                            sandbox.getConfig().fire(EventType.VALIDATION_SUCCESS);
                        } else {
                            btnSend.setEnabled(true);
                            TextLoadingHelper.INSTANCE.stopLoading(btnSend);
                            new ConfirmDialog(getContext(), R.string.app_name, R.string.error_lormevo_form_invalid_code,
                                    R.string.misc_cancel, R.string.misc_ok).show();
                        }
                    } else if (task.isFaulted() && task.getError() != null) {
                        CoreUtils.logDebug("UPDATE", "validateEmail error");
                        btnSend.setEnabled(true);
                        TextLoadingHelper.INSTANCE.stopLoading(btnSend);

                        // An abuse error gets a fixed message, while other errors show the
                        // exception's own message.
                        if (task.getError() instanceof ApiException && ((ApiException) task.getError()).getErrorType() == ErrorType.ABUSE_ERROR) {
                            new ConfirmDialog(getContext(), R.string.app_name, R.string.error_lormevo_form_abuse_code_validation,
                                    R.string.misc_cancel, R.string.misc_ok).show();
                        } else {
                            new ConfirmDialog(getContext(), getContext().getString(R.string.app_name), task.getError().getMessage(),
                                    getContext().getString(R.string.misc_cancel), getContext().getString(R.string.misc_ok)).show();
                        }
                    }
                    return null;
                });
            } else {
                txCode.setError(getContext().getResources().getString(R.string.error_requiredField));
            }
        }
    }
}
