/*
 * Drives the delete-account step flow. showPresenter builds the ordered screen list from the
 * presenter's flags, getScreenView builds each page on first use and wires its buttons back to
 * goNext, and advance decides what leaving the current screen means. The password and confirm
 * screens start an asynchronous presenter task and stay put until it finishes, and a successful
 * deletion also fires the logout event. showPresenter must run before any page button is pressed,
 * because the callbacks read the presenter field.
 */
package com.evleto.android.core.ui.settings.deleteAccount;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.stepflow.StepFlowLayout;
import com.lormevo.android.widgets.stepflow.StepFlowPage;

public class DeleteAccountView extends StepFlowLayout {

    /**
     * Set by showPresenter and read by page callbacks and advance; null until then.
     */
    private DeleteAccountPresenter presenter;

    /**
     * Page fields start null and getScreenView fills each one once, so each page is created and
     * added only on first request.
     */
    private PasswordStep passwordStep = null;
    private ConfirmStep confirmStep = null;
    private ScreenType messageStep = null;
    private ScreenType brandedWarningStep = null;

    protected enum Screen {
        PASSWORD,
        REQUEST_CONFIRM,
        MESSAGE,
        BRANDED_WARNING
    }

    public DeleteAccountView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteAccountView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public void showPresenter(final DeleteAccountPresenter presenter) {
        this.presenter = presenter;
        // Clearing first lets a later call rebuild the order instead of appending to the old list.
        getScreens().clear();
        // Java binds && before ||, so this reads as (password required and no branded warning) or
        // no confirm required; either case starts directly on the confirm screen with the list
        // [REQUEST_CONFIRM, MESSAGE].
        if (presenter.isPasswordRequired() && !presenter.isBrandedWarning() || !presenter.isConfirmRequired() ) {
            setCurrentScreen(Screen.REQUEST_CONFIRM);
            getScreens().add(Screen.REQUEST_CONFIRM);
        } else {
            // Example: branded warning on, password not required and confirm required gives the
            // current screen BRANDED_WARNING and the list [BRANDED_WARNING, PASSWORD,
            // REQUEST_CONFIRM, MESSAGE]. PASSWORD goes into the list only when isPasswordRequired
            // is false.
            if (presenter.isBrandedWarning()) {
                setCurrentScreen(Screen.BRANDED_WARNING);
                getScreens().add(Screen.BRANDED_WARNING);
            } else {
                setCurrentScreen(Screen.PASSWORD);
            }
            if (!presenter.isPasswordRequired()) {
                getScreens().add(Screen.PASSWORD);
            }
            getScreens().add(Screen.REQUEST_CONFIRM);
        }
        getScreens().add(Screen.MESSAGE);
        // getScreenView builds the first page if it does not exist yet; setScreenVisible here only
        // hides the footer without animation.
        getScreenView(getCurrentScreen()).setVisibility(VISIBLE);
        setScreenVisible(getCurrentScreen(), false);
    }

    /**
     * Only the message screen is handled here, by reporting completion to the presenter; returning
     * false on other screens lets the dialog close itself.
     */
    public boolean handleBack() {
        if (getCurrentScreen() == Screen.MESSAGE) {
            presenter.onMessageDone();
            return true;
        }
        return false;
    }

    @Override
    protected boolean navigateBack(final Runnable onFinish) {
        return false;
    }

    @Override
    protected StepFlowPage getScreenView(final Enum name) {
        // Every Screen constant has a case, so the trailing null is not reached for a Screen key;
        // a null key makes the switch throw NullPointerException.
        switch ((Screen) name) {
            case BRANDED_WARNING:
                if (brandedWarningStep == null) {
                    brandedWarningStep = new ScreenType(getContext());
                    brandedWarningStep.setContent(
                            getResources().getString(R.string.settings_deleteAccount_brandedWarningTitle),
                            getResources().getString(R.string.settings_deleteAccount_brandedWarningMessage),
                            getResources().getString(R.string.misc_continue));
                    // Continue advances through the flow, while the separate first-action button
                    // goes to the presenter's onBrandedContinue instead.
                    brandedWarningStep.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            goNext();
                        }
                    });
                    brandedWarningStep.setOnFirstAction(new Completable() {
                        @Override
                        public void done() {
                            presenter.onBrandedContinue();
                        }
                    });
                    addPage(brandedWarningStep);
                }
                return brandedWarningStep;
            case PASSWORD:
                if (passwordStep == null) {
                    passwordStep = new PasswordStep(getContext());
                    // The page checks for a non-empty password before calling this, so advance
                    // sees only filled input.
                    passwordStep.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            goNext();
                        }
                    });
                    addPage(passwordStep);
                }
                return passwordStep;
            case REQUEST_CONFIRM:
                if (confirmStep == null) {
                    confirmStep = new ConfirmStep(getContext());
                    confirmStep.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            goNext();
                        }
                    });
                    addPage(confirmStep);
                }
                return confirmStep;
            case MESSAGE:
                if (messageStep == null) {
                    messageStep = new ScreenType(getContext());
                    messageStep.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            presenter.onMessageDone();
                        }
                    });
                    addPage(messageStep);
                }
                return messageStep;
        }

        return null;
    }

    @Override
    protected void setScreenVisible(final Enum screenName, final boolean animate) {
        animateFooter(false);
    }

    @Override
    protected void advance(final Runnable onFinish) {
        // Each screen that handles its own navigation sets this to false, so only BRANDED_WARNING
        // moves straight to the next list entry.
        boolean goNext = true;
        // Position of the current screen in the list built by showPresenter; indexOf gives -1 when
        // it is absent.
        int index = getScreens().indexOf(getCurrentScreen());
        switch ((Screen)getCurrentScreen()) {
            case REQUEST_CONFIRM:
                // passwordStep is non-null once the password page has been built, and then its
                // text is sent; otherwise the request carries a null password.
                if (passwordStep != null) {
                    confirmStep.showLoading();
                    presenter.requestDeletion(passwordStep.getPassword()).continueWith(new Continuation<Boolean, Void>() {
                        @Override
                        public Void then(Task<Boolean> task) {
                            confirmStep.hideLoading(null);
                            String errorMsg = null;
                            // A cancelled task shows no dialog and leaves the user on this screen.
                            // A false result shows the warning error, with each underscore in that
                            // string replaced by a period.
                            if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                if (!task.getResult()) {
                                    errorMsg = getResources().getString(R.string.settings_deleteAccount_warningError).replace("_", ".");
                                } else {
                                    // Logout fires only for a true result from a completed task
                                    // that is neither faulted nor cancelled.
                                    getSandBox().getEventManager().fire(EventType.LOGOUT);
                                    skipToNext();
                                }
                            } else if (task.isFaulted()) {
                                // A fault shows the exception's message; an empty message skips
                                // the dialog below.
                                errorMsg = task.getError().getMessage();
                            }

                            if (!TextUtils.isEmpty(errorMsg)) {
                                new ConfirmDialog(getContext(), getResources().getString(R.string.settings_deleteAccount_warningTitle),
                                        errorMsg,
                                        getResources().getString(R.string.misc_cancel),
                                        getResources().getString(R.string.misc_done)).show();
                            }

                            return null;
                        }
                    });
                } else {
                    // Without a password step logout and advance happen only when the deletion
                    // succeeded; otherwise the warning dialog is shown.
                    presenter.requestDeletion(null).continueWith(new Continuation<Boolean, Void>() {
                        @Override
                        public Void then(Task<Boolean> task) {
                            if (task.isCompleted() && !task.isFaulted() && !task.isCancelled() && Boolean.TRUE.equals(task.getResult())) {
                                getSandBox().getEventManager().fire(EventType.LOGOUT);
                                skipToNext();
                            } else {
                                // Unlike the password path, a cancelled task or an empty fault
                                // message also reaches the dialog, with the warning-error text as
                                // the fallback.
                                String errorMsg = task.isFaulted() ? task.getError().getMessage() : null;
                                if (TextUtils.isEmpty(errorMsg)) {
                                    errorMsg = getResources().getString(R.string.settings_deleteAccount_warningError).replace("_", ".");
                                }
                                new ConfirmDialog(getContext(), getResources().getString(R.string.settings_deleteAccount_warningTitle),
                                        errorMsg,
                                        getResources().getString(R.string.misc_cancel),
                                        getResources().getString(R.string.misc_done)).show();
                            }
                            return null;
                        }
                    });
                }
                // The confirm screen never navigates here; the task callback decides, so the view
                // stays put while the request runs.
                goNext = false;
                break;
            case PASSWORD:
                passwordStep.showLoading();
                presenter.verifyPassword(passwordStep.getPassword()).continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        passwordStep.hideLoading(null);
                        CoreUtils.hideKeyboard(passwordStep);
                        // The keyboard is hidden once the task finishes. True calls skipToNext,
                        // false shows the wrong-password text under the field, and a fault shows
                        // its exception message there.
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                            if (task.getResult()) {
                                skipToNext();
                            } else {
                                passwordStep.setError(getResources().getString(R.string.settings_deleteAccount_wrongPassword));
                            }
                        } else if (task.isFaulted()) {
                            passwordStep.setError(task.getError().getMessage());
                        }
                        return null;
                    }
                });
                goNext = false;
                break;
            case MESSAGE:
                goNext = false;
                // Leaving the message screen only tells the presenter the flow is done.
                presenter.onMessageDone();
                break;
        }
        if (goNext) {
            // The bound check keeps the user in place when the current screen is last in the list.
            // For example, index 0 in a four-entry list navigates to entry 1.
            if (index + 1 < getScreens().size()) {
                navigateTo(getScreens().get(index + 1), onFinish);
            }
        }
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }
}
