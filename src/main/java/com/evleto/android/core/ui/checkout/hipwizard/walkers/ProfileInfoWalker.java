/*
 * Runs a profile wizard that collects a name and phone, requests a confirmation code and checks
 * it. buildWalker sets the step order: an optional message step, then name/phone entry, then
 * sending the code, then code entry. The walker and its steps share one data Bundle keyed by the
 * constants below, and each step reads it in setData. The steps also talk through the session
 * config's signal bus: the name/phone step answers WIZARD_OUTSIDE_DONE with
 * WIZARD_NAVIGATE_CHECKOUT, and the code step can fire CHANGE_PHONE_NUMBER. When the wizard
 * finishes, it is rebuilt in edit-only mode with the phone marked validated.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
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
import com.evleto.android.core.format.DataLoaders;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.widgets.ViewWithLoading;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.form.InputsListener;
import com.evleto.android.core.ui.widgets.form.MultipleInputsView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.Destroyable;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepView;
import com.lormevo.android.widgets.walker.StepWalker;

public class ProfileInfoWalker extends StepWalker {

    /**
     * Keys into the shared data Bundle. The walker and every step use these same constants, so a
     * key string is used exactly as written, e.g. PHONE_IS_VALIDATED is stored under
     * "phone_exists".
     */
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String FIRST_CHECKOUT = "first_checkout";
    public static final String PHONE_IS_VALIDATED = "phone_exists";

    /**
     * Optional callback run from onFinished; it may be null.
     */
    private Completable doneInterface;

    public ProfileInfoWalker(ViewGroup parent, Bundle args, Completable doneInterface) {
        super(null, parent, args);
        this.doneInterface = doneInterface;
        // Built after super so the flags in args (FIRST_CHECKOUT, PHONE, PHONE_IS_VALIDATED)
        // decide whether the intro message step is included.
        buildWalker(false);
    }

    @Override
    public void onFinished() {
        // Order matters here. reset() marks the phone validated and swaps in the edit-only step
        // list before the callback runs. next() then moves into that new list.
        super.onFinished();
        reset();
        if (doneInterface != null) {
            doneInterface.done();
        }
        next();
    }

    public void updateUser(UserInfo user) {
        // Name, phone and the phone-validated flag are copied from the user. The flag is taken
        // from the user's marketing opt-in value, which saveValues clears when the phone changes.
        getData().putString(NAME, user.getFullName());
        getData().putString(PHONE, user.getPhone());
        getData().putBoolean(PHONE_IS_VALIDATED, user.isMarketingOptIn());
        // The wizard is rebuilt only when a current step exists and it is not the code-entry step,
        // so a user typing a code is not moved away. With no current step, only the data is
        // updated.
        if (getCurrentStep() != null && !getCurrentStep().getClazz().equals(ValidatePhoneWalkerStep.class)) {
            clearAll();
            buildWalker(false);
            next();
        }

    }

    public void changeNumber() {
        // Drops the current step list for the three steps without any intro message, so the user
        // goes straight back to entering the name and phone.
        closeKeyboard(false);
        clearAll();
        Builder builder = new Builder();
        builder.addStep(NamePhoneWalkerStep.class, false).addStep(SendConfirmationWalkerStep.class, false).addStep(ValidatePhoneWalkerStep.class, false);
        setSteps(builder.getSteps());
        next();

    }

    public boolean handlesNext() {
        // Expects a current step to exist. It returns true on the message step, or on the
        // name/phone step while the phone is empty or not validated. For example, PHONE="" gives
        // true, while a non-empty PHONE with PHONE_IS_VALIDATED=true gives false.
        Step currentStep = getCurrentStep();
        return currentStep.getClazz().equals(MessageWalkerStep.class) || (currentStep.getClazz().equals(NamePhoneWalkerStep.class) && (TextUtils.isEmpty(getData().getString(PHONE))
                || !getData().getBoolean(PHONE_IS_VALIDATED, false)));
    }

    @Override
    public void done() {
        // Leaving the first-time message with an already validated phone shows the checkout footer
        // and clears FIRST_CHECKOUT, so later rebuilds skip that message. If the phone is not
        // validated, FIRST_CHECKOUT stays true.
        if (getCurrentStep().getClazz().equals(MessageWalkerStep.class) && getData().getBoolean(FIRST_CHECKOUT)) {
            if (getData().getBoolean(PHONE_IS_VALIDATED)) {
                getSandBox().getConfig().trigger(EventType.CHECKOUT_SHOW_FOOTER, true);
                getData().putBoolean(FIRST_CHECKOUT, false);
            }

        }
        super.done();
    }

    private void reset() {
        // Setting the flag before rebuilding makes the name/phone step hide its done button on the
        // next setData.
        getData().putBoolean(PHONE_IS_VALIDATED, true);
        buildWalker(true);
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * The edit-only mode (true) leaves out the message step entirely. The three core steps are
     * always added, in the same order.
     */
    private void buildWalker(boolean isEditOnly) {
        Builder builder = new Builder();

        if (!isEditOnly) {

            // A missing flag reads as false, so any stored phone without an explicit validated
            // flag counts as needing validation.
            boolean needPhoneValidation = !TextUtils.isEmpty(getData().getString(PHONE)) && !getData().getBoolean(PHONE_IS_VALIDATED, false);
            // First checkout takes precedence. If FIRST_CHECKOUT is true, the first-time texts are
            // used even when needPhoneValidation is also true, and only one message step is added.
            if (getData().getBoolean(FIRST_CHECKOUT)) {
                Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_FIRST_TIME);
                // The title, message and button text go into the shared Bundle under the walker_*
                // keys, ahead of the MessageWalkerStep added below.
                getData().putString("walker_title", getContext().getString(R.string.checkout_firstTime_title));
                getData().putString("walker_message", getContext().getString(R.string.checkout_firstTime_subtitle));
                getData().putString("walker_continue", getContext().getString(R.string.checkout_firstTime_action));
                builder.addStep(MessageWalkerStep.class, false);
            } else if (needPhoneValidation) {
                getData().putString("walker_title", getContext().getString(R.string.checkout_firstTime_titlePhone));
                getData().putString("walker_message", getContext().getString(R.string.checkout_firstTime_subtitlePhone));
                getData().putString("walker_continue", getContext().getString(R.string.checkout_firstTime_action));
                builder.addStep(MessageWalkerStep.class, false);
            }

        }
        builder.addStep(NamePhoneWalkerStep.class, false).addStep(SendConfirmationWalkerStep.class, false).addStep(ValidatePhoneWalkerStep.class, false);
        setSteps(builder.getSteps());
    }

    /**
     * Shows the phone from the shared data and a button that asks the backend to send a
     * confirmation code. The step advances only after that request succeeds.
     */
    public static class SendConfirmationWalkerStep extends StepView {

        private TextView txPhone;
        private TextView txMessage;
        private CustomButton btnSend;

        public SendConfirmationWalkerStep(Context context) {
            this(context, null);
        }

        public SendConfirmationWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SendConfirmationWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            LayoutInflater.from(context).inflate(R.layout.send_confirmation_fragment, this);
            setClickable(true);

            TextView title = (TextView) findViewById(R.id.scf_title);
            title.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));

            txPhone = (TextView) findViewById(R.id.scf_phone);
            txPhone.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            txMessage = (TextView) findViewById(R.id.scf_message);
            txMessage.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

            btnSend = (CustomButton) findViewById(R.id.scf_send);
            btnSend.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
            btnSend.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

            btnSend.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    final String phone = txPhone.getText().toString();
                    // The button is disabled before the request and re-enabled by either callback.
                    // With an empty phone no request is made, so the button stays disabled.
                    btnSend.setEnabled(false);

                    if (!TextUtils.isEmpty(phone)) {
                        DataLoaders.loadSimple(phone, new CheckoutService.PhoneRegistrationCallback() {
                            @Override
                            public void onPhoneRegistrationSuccess() {
                                btnSend.setEnabled(true);
                                onDone();

                            }

                            @Override
                            public void onPhoneRegistrationError() {
                                btnSend.setEnabled(true);
                            }
                        });
                    }

                }
            });
        }

        @Override
        public void setData(Bundle data) {
            super.setData(data);
            txPhone.setText(getData().getString(PHONE));
            // On first checkout the explanatory text is swapped for the code-request subtitle;
            // otherwise the text already in the view is kept.
            if(getData().getBoolean(FIRST_CHECKOUT)){
                txMessage.setText(R.string.profileInfo_codeReqSubtitle);
            }
        }
    }

    /**
     * Edits the name and phone, saves them to the current user, and takes part in outside
     * navigation through the WIZARD_OUTSIDE_DONE signal.
     */
    public static class NamePhoneWalkerStep extends StepView implements SignalBus.SignalListener, Destroyable {

        private EditText txName;
        private EditText txPhone;
        private CustomButton btnDone;
        private Handler handler;

        public NamePhoneWalkerStep(Context context) {
            this(context, null);
        }

        public NamePhoneWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public NamePhoneWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            LayoutInflater.from(context).inflate(R.layout.name_phone_step, this);
            setClickable(true);

            handler = new Handler();
            // Subscription is deferred to a later message-loop pass. Any listener registered under
            // this class's simple name is removed first, so that id refers to the newest instance.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getSandBox().getConfig().unsubscribe(EventType.WIZARD_OUTSIDE_DONE, NamePhoneWalkerStep.class.getSimpleName());
                    getSandBox().getConfig().subscribe(EventType.WIZARD_OUTSIDE_DONE, NamePhoneWalkerStep.class.getSimpleName(), NamePhoneWalkerStep.this);
                }
            });

            TextView title = (TextView) findViewById(R.id.npf_title);
            title.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));

            txName = (EditText) findViewById(R.id.npf_name);
            txPhone = (EditText) findViewById(R.id.npf_phone);
            txPhone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit to either field fires WIZARD_DISABLE_SCROLL.
                    getSandBox().getConfig().fire(EventType.WIZARD_DISABLE_SCROLL);
                }
            });
            txName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    getSandBox().getConfig().fire(EventType.WIZARD_DISABLE_SCROLL);
                }
            });
            btnDone = (CustomButton) findViewById(R.id.npf_done);
            btnDone.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            btnDone.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
            btnDone.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    onDone();
                }
            });

            txPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Both the done id and IME_ACTION_DONE submit the form. Any other action
                    // returns false, so Android applies its default handling.
                    if (actionId == R.id.npf_done || actionId == EditorInfo.IME_ACTION_DONE) {
                        onDone();
                        v.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });

        }

        @Override
        public void setData(Bundle data) {
            super.setData(data);
            txName.setText(getData().getString(NAME));
            txPhone.setText(getData().getString(PHONE));
            // The done button is shown only while the phone is empty or not validated. With a
            // validated phone, advancing comes from the WIZARD_OUTSIDE_DONE signal instead.
            if (TextUtils.isEmpty(getData().getString(PHONE)) || !getData().getBoolean(PHONE_IS_VALIDATED, false)) {
                btnDone.setVisibility(VISIBLE);
            }
            else {
                btnDone.setVisibility(GONE);
            }

        }

        @Override
        public void destroy() {
            // Posted like the subscription and using the same id, so a pending subscribe from the
            // constructor runs before this removal.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getSandBox().getConfig().unsubscribe(EventType.WIZARD_OUTSIDE_DONE, NamePhoneWalkerStep.class.getSimpleName());

                }
            });
        }

        @Override
        public void onDone() {
            // If a field is empty, isValid has already set its error and nothing is saved.
            // Otherwise the values are copied into the shared data, saved to the user, and the
            // step completes.
            if (isValid()) {
                getData().putString(NAME, txName.getText().toString());
                getData().putString(PHONE, txPhone.getText().toString());
                saveValues();
                post(new Runnable() {
                    @Override
                    public void run() {
                        CoreUtils.hideKeyboard(NamePhoneWalkerStep.this);
                    }
                });
                super.onDone();
            }
        }

        @Override
        public void onSignalTriggered(EventType signalName, Object... args) {
            boolean navigateNext;
            UserInfo userInfo = CoreManager.getInstance().getSession().getTotals().getCurrentUser();
            // If the fields are filled and the phone is unchanged, values are saved and navigation
            // goes forward without asking for validation.
            if (isValid() && txPhone.getText().toString().equals(userInfo.getPhone())) {
                saveValues();
                navigateNext = true;
                getSandBox().getConfig().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(navigateNext));
            } else if (isValid()) {
                getData().putBoolean(PHONE_IS_VALIDATED, false);
                onDone();
                navigateNext = false;
                getSandBox().getConfig().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(navigateNext));
            }

        }

        private boolean isValid() {
            // Both fields are checked without stopping early, so both errors can show at once.
            // Whitespace-only text counts as filled, because only the length is tested.
            boolean valid = true;
            if (TextUtils.isEmpty(txName.getText())) {
                txName.setError(getContext().getString(R.string.error_requiredField));
                valid = false;
            }

            if (TextUtils.isEmpty(txPhone.getText())) {
                txPhone.setError(getContext().getString(R.string.error_requiredField));
                valid = false;
            }

            return valid;
        }

        private void saveValues() {

            SessionService sandbox = getSandBox().getTotals();
            UserInfo user = sandbox.getCurrentUser();
            boolean changePhone = false;
            // Compared before setPhone overwrites the stored value; afterwards the change could no
            // longer be detected.
            if (!txPhone.getText().toString().equals(user.getPhone())) {
                changePhone = true;
            }

            user.setFullName(txName.getText().toString());
            user.setPhone(txPhone.getText().toString());
            // A changed phone clears the marketing opt-in. updateUser reads that value as
            // PHONE_IS_VALIDATED, so a new number comes back as unvalidated.
            if (user.isMarketingOptIn() && changePhone) {
                user.setMarketingOptIn(false);
            }


            sandbox.saveUserAndTrack(user, true, 5);
            // After saving, the delivery side is given the updated user and refreshed.
            getSandBox().getDelivery().setCurrentOrder(user);
            getSandBox().getDelivery().refresh();


        }

        private CheckoutScreen getSandBox() {
            return CoreManager.getInstance().getSession();
        }
    }

    /**
     * Takes a confirmation code typed into a multi-box input and submits it once every box is
     * filled. It offers resend, change-number and skip options through a "not received" link.
     */
    public static class ValidatePhoneWalkerStep extends StepView {

        private TextView btnNotReceived;
        private MultipleInputsView multipleInputsView;
        private CheckoutService.PhoneValidationListener phoneValidationCallback;
        /**
         * Counts failed validations that came back without an exception. It starts at 0 and stops
         * at 1; see hitInvalidLimit.
         */
        private int count;
        private ViewWithLoading viewWithLoading;

        public ValidatePhoneWalkerStep(Context context) {
            this(context, null);
        }

        public ValidatePhoneWalkerStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ValidatePhoneWalkerStep(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            LayoutInflater.from(context).inflate(R.layout.validate_phone_fragment, this);
            setClickable(true);

            TextView title = (TextView) findViewById(R.id.vpf_title);
            title.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
            TextView subtitle = (TextView) findViewById(R.id.vpf_subtitle);
            subtitle.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

            btnNotReceived = (TextView) findViewById(R.id.vpf_not_received);
            multipleInputsView = (MultipleInputsView) findViewById(R.id.vpf_number);
            viewWithLoading = (ViewWithLoading) findViewById(R.id.vpf_loading_view);


            btnNotReceived.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            btnNotReceived.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    // The switch below depends on this order: index 0 resends, 1 changes number, 2
                    // skips, and 3 (cancel) matches no case and only dismisses.
                    CharSequence[] items = new CharSequence[]{getContext().getString(R.string.phone_mobile_validation_notReceivedKey_sendAgain),
                            getContext().getString(R.string.phone_mobile_validation_notReceivedKey_changeNumber),
                            getContext().getString(R.string.phone_mobile_validation_notReceivedKey_skipValidation),
                            getContext().getString(R.string.misc_cancel)};

                    // The phone is read once when the link is clicked, and the dialog choices
                    // reuse that value.
                    final String phoneToValidate = getPhone();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: //Send again
                                    multipleInputsView.clearInputs();
                                    // The link is hidden while the resend runs and shown again on
                                    // success or error. With an empty phone no request is made, so
                                    // the link stays hidden.
                                    btnNotReceived.setVisibility(GONE);
                                    if (!TextUtils.isEmpty(phoneToValidate)) {
                                        DataLoaders.loadSimple(phoneToValidate, new CheckoutService.PhoneRegistrationCallback() {
                                            @Override
                                            public void onPhoneRegistrationSuccess() {
                                                btnNotReceived.setVisibility(VISIBLE);
                                            }

                                            @Override
                                            public void onPhoneRegistrationError() {
                                                btnNotReceived.setVisibility(VISIBLE);
                                            }
                                        });
                                    }

                                    break;
                                case 1: //Change number
                                    CoreManager.getInstance().getSession().getConfig().fire(EventType.CHANGE_PHONE_NUMBER);
                                    break;
                                case 2: //Skip validation
                                    // The skipped phone and a retry flag are stored in
                                    // preferences, then the step completes without a validated
                                    // code.
                                    CoreManager.putStringPref("PhoneTryToValidate", phoneToValidate);
                                    CoreManager.putBooleanPref("TryToValidate", true);
                                    onDone();

                            }
                            // Runs for every choice, including cancel.
                            dialog.dismiss();


                        }
                    });
                    AlertDialog retrieveSuggestionDialog = builder.create();
                    retrieveSuggestionDialog.show();
                }
            });
            multipleInputsView.setMultipleInputsListener(new InputsListener() {
                @Override
                public void onInputsFilled(String code) {

                    viewWithLoading.showLoading();
                    CheckoutService.PhoneValidationCallback callback = new CheckoutService.PhoneValidationCallback() {
                        @Override
                        public void onPhoneValidationSuccess() {
                            onDone();

                        }

                        @Override
                        public void onPhoneValidationError(ApiException exception) {
                            multipleInputsView.clearInputs();
                            btnNotReceived.setVisibility(GONE);
                            String error = getResources().getString(R.string.phone_mobile_validation_incorrectKey_message);
                            // The server-down text replaces the incorrect-code text only for
                            // SERVER_COMMUNICATION_ERROR. Only failures without an exception count
                            // toward the limit.
                            if (exception != null && exception.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR) {
                                error = getResources().getString(R.string.error_serverDown);
                            }
                            viewWithLoading.showMessage(error);
                            if (exception == null) {
                                if (hitInvalidLimit()) {
                                    showInvalidLimit();
                                }
                            }

                        }
                    };
                    if (phoneValidationCallback != null) {
                        // The earlier proxy is marked cancelled before it is replaced, so only the
                        // newest request's proxy is left uncancelled.
                        phoneValidationCallback.setCancel();
                    }
                    phoneValidationCallback = CallbackProxy.create(callback, CheckoutService.PhoneValidationListener.class);
                    DataLoaders.loadWithContext(getContext(), "", code, phoneValidationCallback);

                }

                @Override
                public void onInputsChanged(String code) {
                    // Example: "12" with count 0 shows the link, "1234" hides it, and once count
                    // reaches 1 the link stays hidden while typing.
                    if (code.trim().length() != 4 && count <= 0) {
                        btnNotReceived.setVisibility(VISIBLE);
                    } else {
                        btnNotReceived.setVisibility(GONE);
                    }
                }
            });


            multipleInputsView.focusFirstBox();
        }

        @Override
        public void onDone() {
            CoreUtils.hideKeyboard(multipleInputsView);
            // The step advances 100 ms after the keyboard-hide request, not in the same pass.
            multipleInputsView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ValidatePhoneWalkerStep.super.onDone();
                }
            }, 100);

        }

        private String getPhone() {
            return getData().getString(PHONE);
        }


        private boolean hitInvalidLimit() {
            // Trace: the first counted failure moves count from 0 to 1 and returns false. Every
            // later one returns true, so the limit dialog appears from the second failure on.
            if (count < 1) {
                count++;
                return false;
            } else {
                return true;
            }

        }

        private void showInvalidLimit() {
            // The first listener cancels the current validation proxy and hides the keyboard; the
            // second does nothing.
            ConfirmDialog dialog = new ConfirmDialog(getContext(), R.string.app_name, R.string.phone_mobile_validation_invalidKey_message, R.string.misc_cancel, R.string.misc_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneValidationCallback != null) {
                        phoneValidationCallback.setCancel();
                    }
                    CoreUtils.hideKeyboard(multipleInputsView);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // With both set to false, the dialog can only be closed through one of its buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
