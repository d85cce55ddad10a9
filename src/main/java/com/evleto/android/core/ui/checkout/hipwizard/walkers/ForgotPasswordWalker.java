/*
 * Drives a four-step password reset inside a StepWalker: the user enters an email, then a
 * validation code, then a new password twice, and finally sees a confirmation screen. The
 * constructor puts the caller's email into the walker's Bundle and registers the four step views.
 * Each step writes what later steps need into getData() under RESET_EMAIL and VALIDATION_CODE, and
 * calls onDone once its request succeeds. The three request steps build an optional
 * TriggerListener from the WithLoadingState flag, which shows a spinner on their button.
 * onFinished notifies the Completable passed in, if there is one.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.login.EmailSourceLoginClickListener;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.ui.login.PasswordResetClickListener;
import com.evleto.android.core.ui.login.SignupSubmitListener;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.ToastUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.TriggerListener;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepView;
import com.lormevo.android.widgets.walker.StepWalker;

/**
 * Holds only the completion callback. Every step is a public static nested view class with the
 * three usual View constructors, and the steps share state only through the walker's Bundle.
 */
public class ForgotPasswordWalker extends StepWalker {

    /**
     * Stored by the constructor; ResetPasswordWalkerStep copies it into
     * ResetPasswordWalkerStep.RESET_EMAIL when it finishes without a click.
     */
    public static final String FORGOT_EMAIL = "forgot_email";

    /**
     * Notified from onFinished after the base class has finished; it may be null, and then
     * finishing notifies nobody.
     */
    private Completable doneInterface;

    /**
     * Second step: sends the typed code together with the email from getEmail through
     * EmailSourceLoginClickListener. On success it stores the code under VALIDATION_CODE for
     * NewPasswordWalkerStep.
     */
    public static class ValidationWalkerStep extends StepView implements EmailSourceLoginClickListener.EmailSource {

        private EditText txValidationCode;
        private CustomButton btnContinue;
        /**
         * True between showLoading and hideLoading, so both methods can be called repeatedly; an
         * error callback that arrives when no spinner was shown changes nothing.
         */
        private boolean loading;

        /**
         * Bundle key read back by NewPasswordWalkerStep.getValidationCode.
         */
        public final static String VALIDATION_CODE = "validation_code";

        public ValidationWalkerStep(Context context) {
            this(context, null);
        }

        public ValidationWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ValidationWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            // The layout must be inflated into this view before the findViewById calls below,
            // because they look up children of that layout.
            LayoutInflater.from(context).inflate(R.layout.ckt_validation_step, this);
            txValidationCode = (EditText) findViewById(R.id.cvs_validation);
            btnContinue = (CustomButton) findViewById(R.id.cvs_continue);

            ((TextView) findViewById(R.id.cvs_title)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            ((TextView) findViewById(R.id.cvs_message)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            txValidationCode.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            btnContinue.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

            btnContinue.setColors(getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.sp_bg_button_pressed));
        }

        @Override
        public String getEmail() {
            // Returns the email that ResetPasswordWalkerStep saved, either after its request
            // succeeded or when update copied FORGOT_EMAIL; it is null if neither happened.
            return getData().getString(ResetPasswordWalkerStep.RESET_EMAIL);
        }

        /**
         * Replaces the button label with TextLoadingHelper's animation and makes the button
         * unclickable, so a second tap cannot send another request while one is in flight.
         */
        private void showLoading() {
            if (!loading) {
                TextLoadingHelper.INSTANCE.startLoading(
                    btnContinue, true, false, null);

                btnContinue.setClickable(false);
                btnContinue.setCustomText("");
                loading = true;
            }
        }

        /**
         * Undoes showLoading by restoring the misc_continue label and clickability. Both callbacks
         * call it first, so the button is usable again whether the request succeeded or failed.
         */
        private void hideLoading() {
            if (loading) {
                TextLoadingHelper.INSTANCE.stopLoading(btnContinue);

                btnContinue.setClickable(true);
                btnContinue.setCustomText(R.string.misc_continue);

                loading = false;
            }
        }

        @Override
        public void configure() {
            Bundle data = getData();

            // A spinner listener is built only when the bundle exists and WithLoadingState is
            // true. A missing key reads as false and gives a null listener; then showLoading never
            // runs and the later hideLoading calls do nothing.
            TriggerListener triggerListener = (data != null && data.getBoolean("WithLoadingState"))
                ? new TriggerListener() {

                @Override
                public void beforeTrigger() {
                    showLoading();
                }

                @Override
                public void afterTrigger() {

                }
            }
                : null;

            // The click listener receives this step as the email source, the code field, the
            // result callback and the optional trigger listener. Each configure call replaces the
            // previous click listener.
            btnContinue.setOnClickListener(new EmailSourceLoginClickListener(this,
                txValidationCode, new SessionService.ResetPasswordCallback() {

                @Override
                public void onResetPasswordRequestSuccess() {
                    // The code is saved before onDone, so it is already in the bundle when
                    // NewPasswordWalkerStep.getValidationCode reads it.
                    getData().putString(ValidationWalkerStep.VALIDATION_CODE,
                        txValidationCode.getText().toString());

                    hideLoading();
                    onDone();
                }

                @Override
                public void onResetPasswordRequestError(ApiException error) {
                    hideLoading();

                    String message;

                    // error types are matched by their ordinal
                    switch (error.getErrorType().ordinal()) {
                        case 19:
                            message = getResources().getString(R.string.error_lormevo_form_invalid_code);
                            break;
                        case 16:
                            message = getResources().getString(R.string.error_lormevo_form_invalid_code);
                            break;
                        case 23:
                            message = getResources().getString(R.string.error_lormevo_form_abuse_code);
                            break;
                        default:
                            message = getResources().getString(R.string.error_serverDown);
                    }

                    // The toast is placed at the top centre and moved down by
                    // DisplayUtils.getTopOffset instead of appearing in the default bottom
                    // position.
                    int topOffset = DisplayUtils.getTopOffset(getContext());

                    Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, topOffset);
                    toast.show();
                }
            }, triggerListener));
        }
    }

    /**
     * Third step: validates and submits the two password fields through SignupSubmitListener,
     * which gets the email and validation code from this step as its ValidationSource.
     */
    public static class NewPasswordWalkerStep extends StepView implements SignupSubmitListener.ValidationSource {

        private EditText txNewPassword;
        private EditText txConfirmPassword;
        private CustomButton btnContinue;
        private boolean loading;

        public NewPasswordWalkerStep(Context context) {
            this(context, null);
        }

        public NewPasswordWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public NewPasswordWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater.from(context).inflate(R.layout.ckt_new_password_step, this);
            txNewPassword = (EditText) findViewById(R.id.cnps_new_password);
            txConfirmPassword = (EditText) findViewById(R.id.cnps_confirm_password);
            btnContinue = (CustomButton) findViewById(R.id.cnps_continue);

            ((TextView) findViewById(R.id.cnps_title)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            ((TextView) findViewById(R.id.cnps_message)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            txNewPassword.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            txConfirmPassword.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            btnContinue.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

            btnContinue.setColors(getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.sp_bg_button_pressed));
        }

        /**
         * Same source as ValidationWalkerStep.getEmail: the RESET_EMAIL entry written by the first
         * step.
         */
        @Override
        public String getEmail() {
            return getData().getString(ResetPasswordWalkerStep.RESET_EMAIL);
        }

        @Override
        public String getValidationCode() {
            // Null if the bundle has no code, for example when ValidationWalkerStep's success
            // callback has not run.
            return getData().getString(ValidationWalkerStep.VALIDATION_CODE);
        }

        private void showLoading() {
            if (!loading) {
                TextLoadingHelper.INSTANCE.startLoading(btnContinue, true, false, null);

                btnContinue.setClickable(false);
                btnContinue.setCustomText("");
                loading = true;
            }
        }

        private void hideLoading() {
            if (loading) {
                TextLoadingHelper.INSTANCE.stopLoading(btnContinue);

                btnContinue.setClickable(true);
                btnContinue.setCustomText(R.string.misc_continue);

                loading = false;
            }
        }

        @Override
        public void configure() {
            Bundle data = getData();

            // Same rule as in ValidationWalkerStep: the spinner listener exists only when
            // WithLoadingState is true.
            TriggerListener triggerListener = (data != null && data.getBoolean("WithLoadingState"))
                ? new TriggerListener() {

                @Override
                public void beforeTrigger() {
                    showLoading();
                }

                @Override
                public void afterTrigger() {

                }
            }
                : null;

            // Passing this as the ValidationSource lets the listener read getEmail and
            // getValidationCode, so both values come from the shared bundle rather than from
            // fields on this step.
            btnContinue.setOnClickListener(new SignupSubmitListener(txNewPassword, txConfirmPassword,
                new SessionService.ResetPasswordCallback() {
                    @Override
                    public void onResetPasswordRequestSuccess() {
                        // hideKeyboard is given the confirm field, the last input on this step,
                        // before the step completes.
                        CoreUtils.hideKeyboard(txConfirmPassword);

                        hideLoading();
                        onDone();
                    }

                    @Override
                    public void onResetPasswordRequestError(ApiException error) {
                        hideLoading();

                        String message;

                        // error types are matched by their ordinal
                        switch (error.getErrorType().ordinal()) {
                            case 19:
                                message = getResources().getString(R.string.error_lormevo_form_invalid_code);
                                break;
                            case 16:
                                message = getResources().getString(R.string.error_lormevo_form_invalid_code);
                                break;
                            case 23:
                                message = getResources().getString(R.string.error_lormevo_form_abuse_code);
                                break;
                            default:
                                message = getResources().getString(R.string.error_serverDown);
                        }

                        // Unlike the other two request steps, this one leaves toast placement to
                        // ToastUtils.showTopToast.
                        ToastUtils.showTopToast(getContext(), message);
                    }
                }, this, triggerListener));
        }
    }

    /**
     * Final step: a confirmation screen that makes no request; its button only completes the step.
     */
    public static class PasswordUpdatedWalkerStep extends StepView {

        private CustomButton btnContinue;

        public PasswordUpdatedWalkerStep(Context context) {
            this(context, null);
        }

        public PasswordUpdatedWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public PasswordUpdatedWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater.from(context).inflate(R.layout.ckt_password_updated_step, this);

            ((TextView) findViewById(R.id.cpus_title)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            ((TextView) findViewById(R.id.cpus_message)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            btnContinue = (CustomButton) findViewById(R.id.cpus_continue);
            btnContinue.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

            btnContinue.setColors(getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.sp_bg_button_pressed));
        }

        @Override
        public void configure() {
            btnContinue.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    onDone();
                }
            });
        }
    }

    /**
     * First step: posts the typed email through PasswordResetClickListener and, on success, saves
     * it under RESET_EMAIL, which the next two steps read back through getEmail. Because it
     * implements Updatable, a login-required update can complete it without a request.
     */
    public static class ResetPasswordWalkerStep extends StepView implements Updatable {

        private EditText txEmail;
        private CustomButton btnContinue;
        private boolean loading;

        /**
         * Written only by this step and read by ValidationWalkerStep and NewPasswordWalkerStep as
         * their email source.
         */
        public static final String RESET_EMAIL = "reset_email";

        public ResetPasswordWalkerStep(Context context) {
            this(context, null);
        }

        public ResetPasswordWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ResetPasswordWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater.from(context).inflate(R.layout.ckt_reset_step, this);
            txEmail = (EditText) findViewById(R.id.crs_email);
            btnContinue = (CustomButton) findViewById(R.id.crs_continue);

            ((TextView) findViewById(R.id.crs_title)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            ((TextView) findViewById(R.id.crs_message)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            txEmail.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            btnContinue.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

            btnContinue.setColors(getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.sp_bg_button_pressed));
        }

        private void showLoading() {
            if (!loading) {
                TextLoadingHelper.INSTANCE.startLoading(btnContinue, true, false, null);

                btnContinue.setClickable(false);
                btnContinue.setCustomText("");
                loading = true;
            }
        }

        private void hideLoading() {
            if (loading) {
                TextLoadingHelper.INSTANCE.stopLoading(btnContinue);

                btnContinue.setClickable(true);
                btnContinue.setCustomText(R.string.misc_continue);

                loading = false;
            }
        }

        @Override
        public void configure() {
            Bundle data = getData();

            TriggerListener triggerListener = (data != null && data.getBoolean("WithLoadingState"))
                ? new TriggerListener() {

                @Override
                public void beforeTrigger() {
                    showLoading();
                }

                @Override
                public void afterTrigger() {

                }
            }
                : null;

            // Only the email field is passed. When the trigger listener is present, its
            // beforeTrigger is what shows the spinner.
            btnContinue.setOnClickListener(new PasswordResetClickListener(txEmail, new SessionService.ResetPasswordCallback() {
                @Override
                public void onResetPasswordRequestSuccess() {
                    // The field text is stored only after the request succeeds, so a failed
                    // request leaves RESET_EMAIL unchanged.
                    getData().putString(ResetPasswordWalkerStep.RESET_EMAIL,
                        txEmail.getText().toString());

                    hideLoading();
                    onDone();
                }

                @Override
                public void onResetPasswordRequestError(ApiException error) {
                    hideLoading();

                    CharSequence message = null;

                    // Unlike the ordinal switches in the later steps, this one matches enum
                    // constants by name, so reordering the enum does not affect it. DATA_NOT_FOUND
                    // and ABUSE_ERROR each get their own message, and every other type shows the
                    // server-down text.
                    switch (error.getErrorType()) {
                        case DATA_NOT_FOUND:
                            message = getResources().getText(R.string.error_lormevo_form_data_not_found);
                            break;
                        case ABUSE_ERROR:
                            message = getResources().getText(R.string.error_lormevo_form_abuse_email);
                            break;
                        default:
                            message = getResources().getText(R.string.error_serverDown);
                    }

                    int topOffset = DisplayUtils.getTopOffset(getContext());

                    Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, topOffset);
                    toast.show();
                }
            }, triggerListener));
        }

        @Override
        public void update(Object data) {
            // The argument must be a LoginActivity.LoginLaunchConfig: any other type throws
            // ClassCastException here, and null throws on the next line.
            LoginActivity.LoginLaunchConfig config = (LoginActivity.LoginLaunchConfig) data;

            // When login is required, the step completes without any request and carries forward
            // the email given to the walker's constructor.
            if (config.getLoginRequired()) {
                CoreUtils.hideKeyboard(this);
                getData().putString(RESET_EMAIL, getData().getString(FORGOT_EMAIL));
                onDone();
            }
        }
    }

    /**
     * data must be non-null, because the email is written into it right after the super call; a
     * null email just stores null under FORGOT_EMAIL.
     */
    public ForgotPasswordWalker(Completable doneInterface, String email, ViewGroup parent, Bundle data) {

        super(null, parent, data);

        this.doneInterface = doneInterface;

        data.putString(FORGOT_EMAIL, email);

        // Steps are added in the order their data flows: email, code, new password, confirmation.
        StepWalker.Builder builder = new StepWalker.Builder();
        builder.addStep(ResetPasswordWalkerStep.class, false);
        builder.addStep(ValidationWalkerStep.class, false);
        builder.addStep(NewPasswordWalkerStep.class, false);
        builder.addStep(PasswordUpdatedWalkerStep.class, false);

        setSteps(builder.getSteps());
    }

    @Override
    public void onFinished() {
        // The base class finishes first, and only then is the caller told the walker is done.
        super.onFinished();

        if (doneInterface != null) {
            doneInterface.done();
        }
    }
}
