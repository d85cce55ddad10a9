/*
 * Drives the multi-step join wizard for a Transaction. bindJoinState builds the ordered screen
 * list from the transaction's flags, and the StepFlowLayout base moves through it, asking this
 * class for each page, the footer state and what advancing means. Screens that submit the join
 * wait on the listener's join task, then move to the result page, skip forward or show an error.
 * joinState is shared with the step callbacks, which change its flags. Both bindJoinState and
 * setJoinInterface must run before the user interacts, because footer setup reads joinState and
 * the close button calls joinListener.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evleto.android.core.R;
import com.evleto.android.core.data.Transaction;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.stepflow.StepFlowLayout;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;

import bolts.Continuation;
import bolts.Task;

public class JoinFlowView extends StepFlowLayout {
    /**
     * Enum order does not set navigation order: the order comes from the list buildScreens fills,
     * and advance moves by index in that list.
     */
    private enum Step {
        WELCOME, NAME, LOGIN, COUPON, MESSAGE, INFO, VALIDATION, TRANSLATION
    }

    /**
     * Bound transaction. Step callbacks clear its cancelled and refunded flags and submitJoin sets
     * its deleted flag. Those flags then steer footer text and later advance decisions.
     */
    private Transaction joinState;
    /**
     * Every page except welcomeStep is created in buildScreens and stays null if the transaction
     * never needed it.
     */
    private JoinStepView welcomeStep;
    private JoinNameStepView nameStep;
    private JoinCouponStepView couponStep;
    private CouponLoginView loginStep;
    private JoinSuccessStepView messageStep;
    private JoinInfoStepView infoStep;
    private EmailValidationView validationStep;
    private JoinTranslationView translationStep;
    private JoinListener joinListener;

    public interface JoinListener {
        void submitName(String name, Boolean termsShown);

        void setTranslation(String translation);

        Task<Boolean> getJoinTask();

        void completeJoin();

        void finishJoin();

        void restartJoin();

        void cancelJoin();
    }

    public JoinFlowView(Context context) {
        this(context, null);
    }

    public JoinFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JoinFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only the welcome page exists at this point; the other pages appear when a transaction is
        // bound.
        setCurrentScreen(Step.WELCOME);
        setIsVertical(true);

        welcomeStep = new JoinStepView(context);
        addPage(welcomeStep);
        welcomeStep.setVisibility(VISIBLE);

        // The close button hides the soft keyboard, then hands cancellation to the listener, which
        // must already be set.
        setOnCloseListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                Dimens.INSTANCE.hideKeyboard(v);
                joinListener.cancelJoin();
            }
        });

        setFooterText(getContext().getString(R.string.misc_continue));
    }

    /**
     * Rebuilds the screen list for the given transaction and returns to the welcome screen. The
     * setScreenVisible call with false only refreshes the footer, so its text matches the
     * transaction's view state.
     */
    public void bindJoinState(final Transaction transaction) {
        joinState = transaction;
        buildScreens(joinState);
        setCurrentScreen(Step.WELCOME);
        setScreenVisible(getCurrentScreen(), false);
    }

    public void setJoinInterface(final JoinListener listener) {
        joinListener = listener;
        welcomeStep.setJoinInterface(listener);
    }

    /**
     * Maps each step to its page; pages for steps not built for the bound transaction are still
     * null.
     */
    @Override
    protected StepFlowPage getScreenView(Enum screen) {
        switch ((Step) screen) {
            case WELCOME:
                return welcomeStep;

            case NAME:
                return nameStep;

            case COUPON:
                return couponStep;

            case LOGIN:
                return loginStep;

            case MESSAGE:
                return messageStep;

            case INFO:
                return infoStep;

            case VALIDATION:
                return validationStep;

            case TRANSLATION:
                return translationStep;
        }
        return welcomeStep;
    }

    /**
     * Sets the footer for the screen being shown. LOGIN, VALIDATION and TRANSLATION hide it
     * because those pages move on through their own completion callbacks. Elsewhere the text is
     * picked in this order: welcome by view state, then name, then coupon when cancelled or
     * refunded, then any other visible screen. Example: a visible COUPON screen of a pending
     * transaction that is neither cancelled nor refunded, after a failed submit set deleted, shows
     * the without-coupon text.
     */
    @Override
    protected void setScreenVisible(Enum screen, boolean visible) {
        if (screen == Step.LOGIN || screen == Step.VALIDATION || screen == Step.TRANSLATION) {
            animateFooter(false);
        } else {
            animateFooter(true);
            String text = getResources().getString(R.string.misc_continue);

            if (screen == Step.WELCOME) {
                switch (joinState.getView()) {
                    case NEW:
                        text = getResources().getString(R.string.misc_continue);
                        break;

                    case IN_PROGRESS:
                        text = getResources().getString(R.string.joinFlow_btnReturnToOrder);
                        break;

                    case SENT:
                        text = getResources().getString(R.string.joinFlow_btnContinueAnyway);
                        break;
                }
            } else if (screen == Step.NAME) {
                text = getResources().getString(R.string.joinFlow_btnConfirm);
            } else if (screen == Step.COUPON && (joinState.isCancelled() || joinState.isRefunded())) {
                text = getResources().getString(R.string.joinFlow_btnCheckCoupon);
            } else if (visible) {
                text = joinState.isDeleted() ? getResources().getString(R.string.joinFlow_withoutCouponLink) : getResources().getString(R.string.joinFlow_btnJoin);
            }

            // Upper-cased here, whatever case the resource string uses.
            setFooterText(text.toUpperCase());
        }

        setOnFooterListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                goNext();
            }
        });
    }

    /**
     * Decides what leaving the current screen means. Before the last screen, NAME validates and
     * submits the name. COUPON submits the join only for a pending transaction that is neither
     * cancelled nor refunded. LOGIN and VALIDATION always submit, and each submitting screen
     * leaves navigation to submitJoin. On the last screen, only a pending transaction in the NEW
     * view requests the join task; every other case finishes the join.
     */
    @Override
    protected void advance(Runnable andThen) {
        // Example: with screens WELCOME, NAME, COUPON, INFO and COUPON current, the index is 2 of
        // 4, so the first branch runs; on INFO (index 3) the else branch runs.
        int currentIndex = getScreens().indexOf(getCurrentScreen());

        if (currentIndex < getScreens().size() - 1) {
            boolean goToNextScreen = true;

            switch ((Step) getCurrentScreen()) {
                case NAME:
                    // An invalid name keeps the user here; validateName also puts the error on the
                    // field.
                    goToNextScreen = nameStep.validateName();

                    if (goToNextScreen) {
                        joinListener.submitName(nameStep.getName(), nameStep.getTermsShown());
                    }
                    break;

                case COUPON:
                    // A cancelled transaction has a LOGIN step next and a refunded one a
                    // VALIDATION step, so for them submission waits until that step finishes.
                    if (!joinState.isPending() || joinState.isCancelled() || joinState.isRefunded()) {
                        // Just skip to the next screen - no operation required
                    } else {
                        submitJoin(andThen);
                        goToNextScreen = false;
                    }
                    break;

                case LOGIN:
                case VALIDATION:
                    submitJoin(andThen);
                    goToNextScreen = false;
                    break;
            }

            if (goToNextScreen) {
                navigateTo(getScreens().get(currentIndex + 1), andThen);
            }
        } else {
            if (joinState.isPending() && joinState.getView() == DeliveryState.NEW) {
                showLoading();
                joinListener.getJoinTask().continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        // A true result completes the join; a false one finishes it without
                        // completing.
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                            if (task.getResult()) {
                                joinListener.completeJoin();
                            } else {
                                joinListener.finishJoin();
                            }
                        } else if (task.isFaulted()) {
                            // The error dialog shows only while the transaction is still NEW and
                            // no earlier submit marked it deleted; otherwise the flow finishes.
                            if (joinState.getView() == DeliveryState.NEW && !joinState.isDeleted()) {
                                hideButtonLoading();
                                showError(task.getError().getMessage());
                            } else {
                                joinListener.finishJoin();
                            }
                        } else {
                            joinListener.finishJoin();
                        }
                        return null;
                    }
                });
            } else {
                joinListener.finishJoin();
            }
        }
    }

    /**
     * Clears and refills the screen list in display order. Example: a NEW, expired, unreviewed,
     * pending, cancelled, unsynced transaction gives WELCOME, TRANSLATION, NAME, COUPON, LOGIN,
     * MESSAGE, INFO.
     */
    private void buildScreens(final Transaction transaction) {
        getScreens().clear();
        getScreens().add(Step.WELCOME);

        welcomeStep.bindOrder(transaction.getCode(), transaction.getMemo(), transaction.getId(), transaction.isVisible(), transaction.isLocked(), transaction.getView(), Dimens.INSTANCE.formatDateTime(transaction.getDate()));

        // Every remaining screen is added only inside this block, so a transaction whose view is
        // not NEW gets just the WELCOME screen.
        if (transaction.getView() == DeliveryState.NEW) {
            if (transaction.isExpired()) {
                translationStep = new JoinTranslationView(getContext());

                translationStep.setTranslationStepInterface(new JoinTranslationView.TranslationListener() {
                    @Override
                    public void onSetTranslation(String speech) {
                        joinListener.setTranslation(speech);
                        // After the translation reaches the listener, advance is posted to run 200
                        // ms later on this view, with no follow-up runnable.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                advance(null);
                            }
                        }, 200);
                    }
                });
                addPage(translationStep);
                getScreens().add(Step.TRANSLATION);
            }

        if (!transaction.isReviewed()) {
            nameStep = new JoinNameStepView(getContext());
            nameStep.bindUser(transaction.getNote(), transaction.getKind());
            // The keyboard's Done action reaches goNext, the same path as the footer button.
            nameStep.setDoneInterface(new Completable() {
                @Override
                public void done() {
                    goNext();
                }
            });
            addPage(nameStep);
            getScreens().add(Step.NAME);
        }

        if (transaction.isPending()) {
            couponStep = new JoinCouponStepView(getContext());
            addPage(couponStep);
            // The no-coupon link ends the join at once through finishJoin, without visiting the
            // remaining screens.
            couponStep.bindCoupon(transaction.getProduct(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinListener.finishJoin();
                }
            });
            getScreens().add(Step.COUPON);

            if (transaction.isCancelled()) {
                loginStep = new CouponLoginView(getContext());
                // Clearing the cancelled flag makes later COUPON checks treat the transaction as
                // an ordinary pending one. advance on LOGIN submits the join. submitJoin passes
                // this runnable to the MESSAGE navigation, where it removes LOGIN from the list so
                // it is not revisited.
                loginStep.setDoneInterface(new Completable() {
                    @Override
                    public void done() {
                        joinState.setCancelled(false);
                        advance(new Runnable() {
                            @Override
                            public void run() {
                                removeScreen(Step.LOGIN);
                            }
                        });
                    }
                });
                addPage(loginStep);
                getScreens().add(Step.LOGIN);

                messageStep = new JoinSuccessStepView(getContext());
                addPage(messageStep);
                getScreens().add(Step.MESSAGE);
            } else if (transaction.isRefunded()) {
                // Refunded transactions get the e-mail validation step instead, wired like the
                // login step but with the refunded flag and the VALIDATION screen.
                validationStep = new EmailValidationView(getContext());
                validationStep.setDoneInterface(new Completable() {
                    @Override
                    public void done() {
                        joinState.setRefunded(false);
                        advance(new Runnable() {
                            @Override
                            public void run() {
                                removeScreen(Step.VALIDATION);
                            }
                        });
                    }
                });
                addPage(validationStep);
                getScreens().add(Step.VALIDATION);

                messageStep = new JoinSuccessStepView(getContext());
                addPage(messageStep);
                getScreens().add(Step.MESSAGE);
            }
        }

        if (!transaction.isSynced()) {
            infoStep = new JoinInfoStepView(getContext());
            addPage(infoStep);
            getScreens().add(Step.INFO);
        }
        }
    }

    /**
     * Error dialog titled with the app name; this call passes no handlers for its cancel or OK
     * buttons.
     */
    private void showError(String error) {
        new ConfirmDialog(getContext(), getContext().getString(R.string.app_name), error, getContext().getString(R.string.misc_cancel), getContext().getString(R.string.misc_ok)).show();
    }

    /**
     * Shows the loading state, waits for the listener's join task, then resolves navigation
     * itself, which is why advance skips its own navigation for submitting screens.
     */
    private void submitJoin(final Runnable andThen) {
        showLoading();
        joinListener.getJoinTask().continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                boolean success = true;
                hideButtonLoading();

                // Any failure, or a false result, marks the transaction deleted. That flag later
                // picks the without-coupon footer text and, on the last screen, sends a faulted
                // task to finishJoin instead of an error dialog.
                if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                    joinState.setDeleted(true);
                    success = false;
                } else if (!task.getResult()) {
                    joinState.setDeleted(true);
                    success = false;
                }

                // When a MESSAGE page follows (the login and validation branches), the result page
                // is filled and shown for either outcome, and andThen runs with that navigation.
                if (getNextScreen() == Step.MESSAGE) {
                    if (success) {
                        messageStep.showResult(R.string.joinFlow_successTitle, R.string.joinFlow_successSubtitle, R.drawable.join_flow_success);
                    } else {
                        messageStep.showResult(R.string.joinFlow_errorTitle, R.string.joinFlow_errorSubtitle, R.drawable.join_flow_error);
                    }

                    navigateTo(Step.MESSAGE, andThen);
                } else if (success) {
                    skipToNext();
                } else if (task.isFaulted()) {
                    showError(task.getError().getMessage());
                }

                return null;
            }
        });
    }
}
