/*
 * Step flow for downloading data, built on StepFlowLayout: an optional password screen followed by
 * a confirmation message. setup picks the first screen and the screen list from whether the
 * controller has a password and whether it was already verified, and getScreenView creates each
 * page lazily. On the password screen, advance checks the password through the controller and then
 * either starts the download (when no message screen follows) or skips to the message. Finishing
 * the message calls finishFlow. Back navigation is always refused.
 */
package com.evleto.android.core.ui.settings.downloadData;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.settings.deleteAccount.PasswordStep;
import com.evleto.android.core.ui.settings.deleteAccount.ScreenType;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.stepflow.StepFlowLayout;
import com.lormevo.android.widgets.stepflow.StepFlowPage;

public class DownloadFlowView extends StepFlowLayout {

    protected enum FlowScreen {
        PASSWORD,
        MESSAGE
    }

    private DownloadDataController controller;

    private PasswordStep passwordView = null;
    private ScreenType messageView = null;

    public DownloadFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadFlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Traces: a password that is not verified gives [PASSWORD, MESSAGE] starting at PASSWORD; a
     * verified password gives [PASSWORD]; no password and not verified gives [MESSAGE] starting at
     * MESSAGE.
     */
    public void setup(DownloadDataController controller, boolean passwordVerified) {
        this.controller = controller;
        // Cleared so that a second setup call rebuilds the list instead of appending to it.
        getScreens().clear();
        if (this.controller.hasPassword()) {
            setCurrentScreen(FlowScreen.PASSWORD);
            getScreens().add(FlowScreen.PASSWORD);
        } else {
            setCurrentScreen(FlowScreen.MESSAGE);
        }
        if (!passwordVerified) {
            getScreens().add(FlowScreen.MESSAGE);
        }
        // The first getScreenView call also creates and adds the page; visibility is set here
        // because setScreenVisible ignores its arguments.
        getScreenView(getCurrentScreen()).setVisibility(VISIBLE);
        setScreenVisible(getCurrentScreen(), false);
    }

    @Override
    protected StepFlowPage getScreenView(Enum screen) {
        switch ((FlowScreen) screen) {
            case PASSWORD:
                if (null == passwordView) {
                    passwordView = new PasswordStep(getContext());
                    passwordView.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            // Completing the password page only moves on through goNext; the
                            // password itself is checked in advance.
                            goNext();
                        }
                    });
                    addPage(passwordView);
                }
                return passwordView;
            case MESSAGE:
                if (null == messageView) {
                    messageView = new ScreenType(getContext());
                    messageView.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            controller.finishFlow();
                        }
                    });
                    messageView.setContent(getResources().getString(R.string.settings_downloadData_confirmTitle),
                            getResources().getString(R.string.settings_downloadData_confirmMessage)
                                    .replace("_", "."), null);
                    addPage(messageView);
                }
                return messageView;
        }
        return null;
    }

    @Override
    protected void setScreenVisible(Enum screen, boolean visible) {
        // Whatever screen is passed in, this only animates the footer with false.
        animateFooter(false);
    }

    @Override
    protected void advance(final Runnable callback) {
        boolean next = false;
        switch ((FlowScreen) getCurrentScreen()) {
            case PASSWORD:
                // Verify password and continue to the next screen
                passwordView.showLoading();
                controller.checkPassword(passwordView.getPassword())
                        .continueWith(new Continuation<Boolean, Void>() {
                            @Override
                            public Void then(Task<Boolean> task) {
                                passwordView.hideLoading(null);
                                CoreUtils.hideKeyboard(passwordView);
                                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                    if (task.getResult()) {
                                        // A single-entry list means [PASSWORD] alone, so no
                                        // message screen follows and the download starts directly.
                                        if (1 == getScreens().size()) {
                                            controller.onDownloadData(true);
                                        } else {
                                            skipToNext();
                                        }
                                    } else {
                                        // A false result shows the wrong-password text, a faulted
                                        // task shows the exception message, and a cancelled task
                                        // only hides the loading state.
                                        passwordView.setError(getResources().getString(R.string.settings_deleteAccount_wrongPassword));
                                    }
                                } else if (task.isFaulted()) {
                                    passwordView.setError(task.getError().getMessage());
                                }
                                return null;
                            }
                        });
                break;
            case MESSAGE:
                // Advancing past the message ends the flow, just like the page's own done
                // callback.
                controller.finishFlow();
                return;
            default:
                next = true;
                break;
        }
        if (next) {
            int current = getScreens().indexOf(getCurrentScreen());
            if (current + 1 < getScreens().size()) {
                navigateTo(getScreens().get(current + 1), callback);
            }
        }
    }

    @Override
    protected boolean navigateBack(Runnable callback) {
        // Always false, so the flow never steps back on its own.
        return false;
    }
}
