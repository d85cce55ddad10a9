/*
 * Runs the vertical multi-step flow for creating or sharing a group order on top of
 * StepFlowLayout. start stores the cart state and the controller, and loadUser fetches the venue
 * to set the cart's kind and dirty flags. setupScreens then builds the ordered screen list from
 * those flags and from the controller's answers. Pages are created lazily by getScreenView and
 * share the cart state that their click handlers write. advance and navigateBack move by index
 * through the list, and the NAME step creates the group asynchronously before moving on; coupon
 * signals and a coupon walker overlay update the cart item and the name header.
 */
package com.evleto.android.core.ui.group;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.ItemState;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.CouponWalkerContainer;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.stepflow.StepFlowLayout;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class GroupFlowView extends StepFlowLayout implements SignalBus.SignalListener {

    /**
     * True when the cart had no code at start, which marks a new group; setupScreens then builds
     * the full flow, and otherwise only the share step.
     */
    private boolean groupNameEmpty;
    /**
     * State shared by the listeners of every page: the coupon item, the code, the kind, the
     * payment choices and the flags.
     */
    private ItemState cart;
    private GroupFlowController flowController;

    //pages
    private GroupWelcomeStep welcomeView;
    private GroupNameStep nameView;
    private GroupLoginView loginView;
    private GroupDiscountView discountView;
    private GroupShareStep shareView;
    private GroupNoLabelStep noLabelView;
    private GroupPaymentsPreferencesStep paymentPreferenceView;
    /**
     * Non-null only while the coupon walker overlay is open; goBack sends back presses to it
     * during that time.
     */
    private CouponWalkerContainer couponWalker;

    public GroupFlowView(Context context) {
        this(context, null);
    }

    public GroupFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupFlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setIsVertical(true);
        setCurrentScreen(Screen.WELCOME);
        setTitle(context.getString(R.string.groupFlow_title));
        setClickable(true);
        setOnCloseListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                flowController.closeFlow();
            }
        });

        // Unsubscribing under the same key before subscribing keeps repeated construction from
        // registering this listener twice.
        getSandBox().getConfig().unsubscribe(EventType.CART_VALIDATE_COUPON, GroupFlowView.class.getSimpleName());
        getSandBox().getConfig().subscribe(EventType.CART_VALIDATE_COUPON, GroupFlowView.class.getSimpleName(), this);
        getSandBox().getConfig().unsubscribe(EventType.ADD_COUPON, GroupFlowView.class.getSimpleName());
        getSandBox().getConfig().subscribe(EventType.ADD_COUPON, GroupFlowView.class.getSimpleName(), this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes both subscriptions so the bus stops calling this view once it is detached.
        getSandBox().getConfig().unsubscribe(EventType.CART_VALIDATE_COUPON, GroupFlowView.class.getSimpleName());
        getSandBox().getConfig().unsubscribe(EventType.ADD_COUPON, GroupFlowView.class.getSimpleName());
    }

    @Override
    public boolean goBack() {
        StepFlowPage screenView = getScreenView(getCurrentScreen());
        // While the coupon walker is open, back is always consumed: if the walker does not handle
        // the press itself, the walker is closed.
        if (couponWalker != null) {
            if (!couponWalker.handleBack()) {
                couponWalker.close();
                return true;
            }
            return true;
        }
        else if (screenView.canProceed()) {
            return true;
        }
        else if (getCurrentScreen() == Screen.SHARE) {
            return false;
        }
        // Otherwise moves one step back; navigateBack returns false at the first step.
        return navigateBack(null);
    }

    public void start(ItemState item, GroupFlowController flowController) {
        start(item, flowController, false);
    }

    public void start(ItemState item, GroupFlowController flowController, boolean showBackArrow) {
        // When showBackArrow is true, the flow's top bar is hidden.
        if (showBackArrow) {
            hideTopBar();
        }

        // Clearing the list lets start be called again; the screens are rebuilt only after the
        // venue has loaded.
        getScreens().clear();
        // flowController and cart must be set before loadUser runs, because its callback reads
        // both.
        this.flowController = flowController;
        cart = item;
        groupNameEmpty = TextUtils.isEmpty(item.getCode()); // let's check if it's the very new group
        // setupScreens runs even when the venue load fails, because loadUser always resolves with
        // true.
        loadUser().continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                setupScreens();
                return null;
            }
        });
    }

    @Override
    public void onSignalTriggered(EventType type, Object... params) {
        switch (type) {
            case CART_VALIDATE_COUPON:
                // After a coupon validates, the login step is removed when needsLogin is true.
                if (flowController.needsLogin()) {
                    removeScreen(Screen.LOGIN);
                }
                break;
            case ADD_COUPON:
                // params[0] must be the Order3 of the added coupon; it becomes the cart item.
                cart.setItem((Order3) params[0]);
                // On the name step only the header is refreshed to show the coupon; on any other
                // step the flow moves forward.
                if (getCurrentScreen() == Screen.NAME) {
                    refreshNameScreen();
                }
                else {
                    advance(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the screens in the order WELCOME, NO_LABEL, PAYMENT_PREFERENCES, DISCOUNT, NAME,
     * SHARE, keeping only those whose condition holds, and makes the first one added current.
     * Example: a new group with a selected cart, payment not deferred, not dirty, fixed payment
     * and no kind gives [NAME, SHARE] with NAME current. A cart that already has a code gets only
     * [SHARE].
     */
    private void setupScreens() {
        if (groupNameEmpty) {
            // Welcome is skipped when the cart is selected and payment is either not deferred or
            // the cart is hidden. Current then stays null, so the next step added takes its place.
            if (cart.isSelected() && (!flowController.isPaymentDeferred() || cart.isHidden())) {
                setCurrentScreen(null);
            }
            else {
                getScreens().add(Screen.WELCOME);
                // The welcome page is told which variant to show from the cart's hidden flag and
                // the controller's restaurant, host and deferred-payment answers.
                setCurrentScreen(Screen.WELCOME);
                ((GroupWelcomeStep)getScreenView(Screen.WELCOME))
                        .showWelcomeVariant(!cart.isHidden(), flowController.isOrderAtRestaurant(), flowController.isHost(), flowController.isPaymentDeferred());
            }

            // loadUser sets dirty only when the venue has printer warnings, splitting is allowed
            // and the order is not at the restaurant.
            if (cart.isDirty()) {
                getScreens().add(Screen.NO_LABEL);
                if (getCurrentScreen() == null) {
                    setCurrentScreen(Screen.NO_LABEL);
                }
            }

            if (!flowController.isPaymentFixed()) {
                getScreens().add(Screen.PAYMENT_PREFERENCES);
                if (getCurrentScreen() == null) {
                    setCurrentScreen(Screen.PAYMENT_PREFERENCES);
                }
            }

            // kind holds the venue info set by loadUser; without it the discount step is left out.
            if (cart.getKind() != null) {
                getScreens().add(Screen.DISCOUNT);
                if (getCurrentScreen() == null) {
                    setCurrentScreen(Screen.DISCOUNT);
                }
            }

            getScreens().add(Screen.NAME);
            if (getCurrentScreen() == null) {
                setCurrentScreen(Screen.NAME);
            }

            getScreens().add(Screen.SHARE);
        }
        else {
            setCurrentScreen(Screen.SHARE);
            getScreens().add(Screen.SHARE);
        }
        // getScreenView creates the page if it does not exist yet; the page is made visible and
        // its footer is set up without a forward transition.
        getScreenView(getCurrentScreen()).setVisibility(View.VISIBLE);
        setScreenVisible(getCurrentScreen(), false);
    }

    @Override
    protected void setScreenVisible(final Enum screen, boolean fromForward) {
        // The footer stays hidden on the login, discount and share steps. On payment preferences
        // it stays hidden until an option sets the cart's pinned value, and those option handlers
        // then call animateFooter(true).
        if (screen == Screen.LOGIN || screen == Screen.DISCOUNT || screen == Screen.SHARE || (screen == Screen.PAYMENT_PREFERENCES && cart.getPinned() == null)) {
            animateFooter(false);
        }
        else {
            animateFooter(true);
        }

        String footer = getResources().getString(R.string.misc_continue);
        if (screen == Screen.WELCOME) {
            footer = getResources().getString(R.string.groupFlow_quickGuide_action);
        }
        else if (screen == Screen.NAME) {
            footer = getResources().getString(R.string.groupFlow_user_confirmAction);
        }
        setFooterText(footer.toUpperCase());

        setOnFooterListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                // On the welcome step, the footer moves forward only while the controller reports
                // the welcome as not yet seen; on every other step it always moves forward.
                if (screen == Screen.WELCOME ? !flowController.isWelcomeSeen() : true ) {
                    goNext();
                }
            }
        });
    }

    @Override
    protected void advance(Runnable onReady) {
        int step = getScreens().indexOf(getCurrentScreen());

        boolean advance = true;
        switch ((Screen) getCurrentScreen()) {
            // The name step never advances at once: a valid name is saved, the group is created,
            // and only a successful result moves on, through skipToNext.
            case NAME:
                advance = false;
                GroupNameStep view = (GroupNameStep) getScreenView(Screen.NAME);
                if (view.validateName()) {
                    CoreUtils.hideKeyboard(view);
                    flowController.setGroupName(view.getName());
                    showLoading();
                    // isPinned and getStarred are passed to createGroup as its needSplit and
                    // needPreApproval arguments, so the choice made on the payment preference step
                    // decides them.
                    flowController.createGroup(cart.getItem(), cart.isPinned(), cart.getStarred()).continueWith(new Continuation<String, Void>() {
                        @Override
                        public Void then(Task<String> task) {
                            hideButtonLoading();
                            // On success the new code is stored before updateShareScreen runs. A
                            // cancelled task does nothing, and a faulted one shows its error
                            // message in a toast.
                            if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                                cart.setCode(task.getResult());
                                updateShareScreen();
                                skipToNext();
                            }
                            else if (task.isFaulted()) {
                                Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                            }
                            return null;
                        }
                    });
                }
                break;
        }
        if (advance) {
            ++step;
            if (step < getScreens().size()) {
                navigateTo(getScreens().get(step), onReady);
            }
        }
    }

    @Override
    protected boolean navigateBack(Runnable onReady) {
        int step = getScreens().indexOf(getCurrentScreen());
        if (step > 0) {
            navigateTo(getScreens().get(step - 1), onReady);
            // When needsLogin is true, the login step is removed, and the press counts as handled
            // only if the current screen is not the login step.
            if (flowController.needsLogin()) {
                removeScreen(Screen.LOGIN);
                return getCurrentScreen()!= Screen.LOGIN;
            }
            return true;
        }

        return false;
    }

    @Override
    protected StepFlowPage getScreenView(Enum screen) {
        switch ((Screen)screen) {
            case WELCOME:
                if (welcomeView == null) {
                    welcomeView = new GroupWelcomeStep(getContext());
                    addPage(welcomeView);
                }
                return welcomeView;
            case NAME:
                // The field must be assigned before refreshNameScreen, because that method calls
                // back into getScreenView and would otherwise recurse without end.
                if (nameView == null) {
                    nameView = new GroupNameStep(getContext());
                    refreshNameScreen();
                    nameView.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            goNext();
                        }
                    });
                    addPage(nameView);
                }
                return nameView;
            case LOGIN:
                if (loginView == null) {
                    loginView = new GroupLoginView(getContext());
                    // Finishing login refreshes the name header and moves forward; once the move
                    // is ready, the login step is removed if needsLogin is true.
                    loginView.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            refreshNameScreen();
                            advance(new Runnable() {
                                @Override
                                public void run() {
                                    if (flowController.needsLogin()) {
                                        removeScreen(Screen.LOGIN);
                                    }
                                }
                            });
                        }
                    });
                    addPage(loginView);
                }
                return loginView;
            case DISCOUNT:
                if (discountView == null) {
                    discountView = new GroupDiscountView(getContext());
                    // First button: marks the cart ready, clears the coupon item and continues.
                    // Second button: marks the cart not ready, clears the item and opens the
                    // coupon walker. refreshNameScreen shows the ready state in the header.
                    discountView.setDiscount(cart.getKind(), new DebouncedClickListener() {
                        @Override
                        protected void doOnClick(View view) {
                            cart.setReady(true);
                            cart.setItem(null);
                            refreshNameScreen();
                            goNext();
                        }
                    }, new DebouncedClickListener() {
                        @Override
                        protected void doOnClick(View view) {
                            cart.setReady(false);
                            cart.setItem(null);
                            showCouponWalker();
                        }
                    });
                    addPage(discountView);
                }
                return discountView;
            case SHARE:
                if (shareView == null) {
                    shareView = new GroupShareStep(getContext());
                    addPage(shareView);
                    // Binding happens after the field is set, since updateShareScreen finds the
                    // page through this method.
                    updateShareScreen();
                }
                return shareView;
            case NO_LABEL:
                if (noLabelView == null) {
                    noLabelView = new GroupNoLabelStep(getContext());
                    addPage(noLabelView);
                }
                return noLabelView;
            case PAYMENT_PREFERENCES:
                if (paymentPreferenceView == null) {
                    paymentPreferenceView = new GroupPaymentsPreferencesStep(getContext());
                    // The three variants differ in their strings and in the not-required option,
                    // which sets starred to true at the restaurant and to false otherwise. The
                    // required option always sets pinned to true and starred to false.
                    final String title, subtitle, everyonePaysText, organiserPaysText;
                    View.OnClickListener require, noRequire;
                    if (flowController.isOrderAtRestaurant()) {
                        title = getResources().getString(R.string.groupFlow_paymentPreference_title_orderAtRestaurant);
                        subtitle = getResources().getString(R.string.groupFlow_paymentPreference_subtitle_orderAtRestaurant);
                        everyonePaysText = getResources().getString(R.string.groupFlow_paymentPreference_everyonePays_orderAtRestaurant);
                        organiserPaysText = getResources().getString(R.string.groupFlow_paymentPreference_organiserPays_orderAtRestaurant);
                        require = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cart.setPinned(true);
                                cart.setStarred(false);
                                // Choosing an option reveals the footer that setScreenVisible hid
                                // and marks the choice on the page.
                                animateFooter(true);
                                paymentPreferenceView.setPaymentRequired(true);
                            }
                        };
                        noRequire = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cart.setPinned(false);
                                cart.setStarred(true);
                                animateFooter(true);
                                paymentPreferenceView.setPaymentRequired(false);
                            }
                        };
                    }
                    else if (flowController.isNoSplit()) {
                        title = getResources().getString(R.string.groupFlow_noSplit_title);
                        subtitle = getResources().getString(R.string.groupFlow_noSplit_subtitle);
                        everyonePaysText = getResources().getString(R.string.groupFlow_noSplit_require);
                        organiserPaysText = getResources().getString(R.string.groupFlow_noSplit_noRequire);
                        require = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cart.setPinned(true);
                                cart.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceView.setPaymentRequired(true);
                            }
                        };
                        noRequire = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cart.setPinned(false);
                                cart.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceView.setPaymentRequired(false);
                            }
                        };
                    }
                    else {
                        title = getResources().getString(R.string.groupFlow_paymentPreference_title);
                        subtitle = getResources().getString(R.string.groupFlow_paymentPreference_subtitle);
                        everyonePaysText = getResources().getString(R.string.groupFlow_paymentPreference_everyonePays);
                        organiserPaysText = getResources().getString(R.string.groupFlow_paymentPreference_organiserPays);
                        require = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cart.setPinned(true);
                                cart.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceView.setPaymentRequired(true);
                            }
                        };
                        noRequire = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cart.setPinned(false);
                                cart.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceView.setPaymentRequired(false);
                            }
                        };
                    }
                    paymentPreferenceView.bindButtons(require, noRequire, title, subtitle, everyonePaysText, organiserPaysText);
                    addPage(paymentPreferenceView);
                }
                return paymentPreferenceView;
            }
        return welcomeView;
    }

    /**
     * Connects the share page: its share action passes the cart's code, read at click time, to the
     * controller, and its other action closes the flow.
     */
    private void updateShareScreen() {
        ((GroupShareStep)getScreenView(Screen.SHARE)).bindBackLink(cart.isHidden(), new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                flowController.shareGroup(getContext(),cart.getCode());
            }
        }, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                flowController.closeFlow();
            }
        });
    }

    /**
     * Opens the coupon walker over the activity's content view, flagged for group order creation.
     * Closing it clears couponWalker, which returns back presses to normal navigation, and
     * refreshes the name header.
     */
    private void showCouponWalker() {
        Bundle data = new Bundle();
        data.putBoolean("create_group_order", true);
        couponWalker = new CouponWalkerContainer(getContext(),data,new FrameLayout(getContext()));
        couponWalker.addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                couponWalker = null;
                refreshNameScreen();
            }
        });
        couponWalker.show((ViewGroup) getRootView().findViewById(android.R.id.content));
    }

    /**
     * Asks the user to confirm removing the coupon; one button clears the cart item and refreshes
     * the name header, and the other does nothing.
     */
    private void showRemoveCouponDialog() {
        ConfirmDialog confirm = new ConfirmDialog(getContext(),
                R.string.app_name, R.string.cart_removeCouponConfirmation,
                R.string.misc_no, R.string.misc_yes);
        confirm.setListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cart.setItem(null);
                refreshNameScreen();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        confirm.show();
    }

    /**
     * Shows loading, asks the controller for the venue and copies its info into the cart's kind
     * and its dirty flag. The returned task always completes with true, even when the venue load
     * fails or is cancelled, so callers use it only as a signal to continue.
     */
    private Task<Boolean> loadUser() {
        final TaskCompletionSource<Boolean> task = new TaskCompletionSource<>();
        showLoading();
        flowController.loadUser().continueWith(new Continuation<Venue, Void>() {
            @Override
            public Void then(Task<Venue> venueTask) {
                hideButtonLoading();
                if (venueTask.isCompleted() && !venueTask.isCancelled() && !venueTask.isFaulted()) {
                    Venue venue = venueTask.getResult();
                    if (venue != null) {
                        cart.setKind(venue.getInfo());
                        cart.setDirty( venue.hasPrinterWarnings() && flowController.isSplitAllowed() && !flowController.isOrderAtRestaurant());
                    }
                }
                task.setResult(true);
                return null;
            }
        });
        return task.getTask();
    }

    private void refreshNameScreen() {
        // The header shows the coupon booking's name, or null when there is no item; the flag
        // passed is true when the cart is ready or archived.
        String title = cart.getItem() != null ? cart.getItem().getBooking().getName() : null;
        ((GroupNameStep)getScreenView(Screen.NAME)).setGroupHeader(flowController.getGroupName(), flowController.getGroupOrder(), title, cart.isReady() || cart.isArchived(), flowController.getGroupTitle(), new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                showCouponWalker();
            }
        }, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                showRemoveCouponDialog();
            }
        });
    }

    /**
     * The order of the constants is not the step order; the step order comes from the list built
     * in setupScreens.
     */
    enum Screen {
        WELCOME, DISCOUNT, NAME, LOGIN, SHARE, NO_LABEL, PAYMENT_PREFERENCES;
    }

    /**
     * The checkout session whose config holds the signal subscriptions; it is fetched from
     * CoreManager on every call.
     */
    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }
}
