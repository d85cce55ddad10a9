/*
 * Runs a vertical, multi-step flow that creates a group order. setUpOrder stores the presenter and
 * the order state, loads the user through fetchCart, and then showScreens builds the ordered list
 * of screens and picks the first one. getScreenView creates each page the first time it is asked
 * for and caches it. advance moves to the next listed screen, except on NAME, where it first
 * creates the group through the presenter. Coupon events from the session's signal bus reach
 * onSignalTriggered from construction until the view is detached. presenter stays null until
 * setUpOrder runs, so close taps and page creation depend on that call happening first.
 */
package com.evleto.android.core.ui.group.newgroup;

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
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.data.ItemState;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.CouponWalkerContainer;
import com.evleto.android.core.ui.group.GroupDiscountView;
import com.evleto.android.core.ui.group.GroupLoginView;
import com.evleto.android.core.ui.group.GroupNameStep;
import com.evleto.android.core.ui.group.GroupNoLabelStep;
import com.evleto.android.core.ui.group.GroupPaymentsPreferencesStep;
import com.evleto.android.core.ui.group.GroupShareStep;
import com.evleto.android.core.ui.group.GroupWelcomeStep;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.stepflow.StepFlowLayout;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;

/**
 * Back presses return true to let the enclosing container handle them and false when they were
 * consumed here.
 */
public class NewGroupFlowView extends StepFlowLayout implements SignalBus.SignalListener, GroupSelectListener {
    /**
     * Keys stored in getScreens(); the flow order comes from showScreens, not from the order
     * declared here. showScreens never adds LOGIN, and the flow only ever removes it.
     */
    enum Screen {
        WELCOME, PICK_LOCATION, DISCOUNT, NAME, LOGIN, SHARE, NO_LABEL, PAYMENT_PREFERENCES
    }

    private NewGroupPresenter presenter;
    /**
     * Draft group state read and written by every step: the code, the applied coupon item, the
     * pinned and starred payment choice, the dirty flag and the discount kind.
     */
    private ItemState order;
    /**
     * Page fields are null until getScreenView first builds them, and each page is added to the
     * layout only once.
     */
    private GroupDiscountView discountStep;
    private GroupWelcomeStep welcomeStep;
    private PickRestaurantStep pickLocationStep;
    private GroupNoLabelStep noLabelStep;
    private GroupShareStep shareStep;
    private GroupNameStep nameStep;
    private GroupLoginView loginStep;
    private GroupPaymentsPreferencesStep paymentPreferenceStep;
    /**
     * Non-null only while the coupon walker overlay is open; its close listener resets it, and
     * goBack checks it before anything else.
     */
    private CouponWalkerContainer couponContainer;
    /**
     * True when the order has no code yet. showScreens then builds the full creation flow;
     * otherwise it shows only SHARE.
     */
    private boolean nameMissing;

    public NewGroupFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewGroupFlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setIsVertical(true);
        // Acts as a default until setUpOrder rebuilds the screen list and picks the real starting
        // screen.
        setCurrentScreen(Screen.WELCOME);
        setTitle(context.getString(R.string.groupFlow_title));
        
        // A clickable view consumes touches, so taps on this flow do not fall through to views
        // behind it.
        setClickable(true);

        // Relies on presenter, which exists only after setUpOrder.
        setOnCloseListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                presenter.closeFlow();
            }
        });

        // drop any earlier registration before subscribing again
        getSandBox().getConfig().unsubscribe(EventType.CART_VALIDATE_COUPON, NewGroupFlowView.class.getSimpleName());
        // Both events are delivered to onSignalTriggered.
        getSandBox().getConfig().subscribe(EventType.CART_VALIDATE_COUPON, NewGroupFlowView.class.getSimpleName(), this);

        getSandBox().getConfig().unsubscribe(EventType.ADD_COUPON, NewGroupFlowView.class.getSimpleName());
        getSandBox().getConfig().subscribe(EventType.ADD_COUPON, NewGroupFlowView.class.getSimpleName(), this);

    }

    /**
     * Subscriptions are made only in the constructor, so a view that is detached and attached
     * again stops receiving coupon signals.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getSandBox().getConfig().unsubscribe(EventType.CART_VALIDATE_COUPON, NewGroupFlowView.class.getSimpleName());
        getSandBox().getConfig().unsubscribe(EventType.ADD_COUPON, NewGroupFlowView.class.getSimpleName());
    }

    @Override
    public boolean goBack() {
        // getScreenView builds the page if it does not exist yet, so this never has to check for a
        // missing page.
        StepFlowPage currentStep = getScreenView(getCurrentScreen());

        if (couponContainer != null) { //we have a child showing
            if (couponContainer.handleBack()) {
                return false; //don't propagate, we handled it
            } else {
                couponContainer.close();
                return true; //close coupon walker, propagate
            }

        } else if( currentStep.canProceed() ) {
            return true; //propagate to flowView container

        } else if (getCurrentScreen() == Screen.SHARE) {
            return false; //don't propagate, nothing to go back to

        } else {
            return navigateBack(null);
        }
    }

    public void setUpOrder(ItemState order, NewGroupPresenter groupPresenter) {
        setUpOrder(order, groupPresenter,  false);
    }

    /**
     * Calling this again rebuilds the flow from scratch, because the screen list is cleared first.
     */
    public void setUpOrder(ItemState order, NewGroupPresenter groupPresenter, boolean richMode ) {
        if( richMode ) {
            hideTopBar();
        }

        getScreens().clear();

        presenter = groupPresenter;
        this.order = order;

        nameMissing = TextUtils.isEmpty(order.getCode());

        // fetchCart always resolves with true, so showScreens runs even when loading the user
        // fails. In that case the discount and no-label screens are simply left out.
        fetchCart().continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                showScreens();

                return null;
            }
        });
    }

    /**
     * The session's config is the signal bus used for the coupon subscriptions.
     */
    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    @Override
    public void onSignalTriggered(EventType signal, Object... payload) {
        switch (signal) {
            case CART_VALIDATE_COUPON:
                if( presenter.needsLogin()) {
                    removeScreen(Screen.LOGIN);
                }
                break;

            case ADD_COUPON:
                // payload[0] must be an Order3, otherwise this cast throws.
                order.setItem((Order3)payload[0]);
                if( getCurrentScreen() == Screen.NAME ) {
                    refreshNameStep();
                } else {
                    advance(null);
                }
                break;
        }
    }

    @Override
    public void onGroupSelected(Branch branch) {
        pickLocationStep.showLoading();

        presenter.createGroupTable(branch).continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                if( task.isCompleted() && !task.isCancelled() && !task.isFaulted() ) {
                    advance(new Runnable() {
                        @Override
                        public void run() {
                            pickLocationStep.hideLoading(null);
                        }
                    });
                } else if( task.isFaulted()) {
                    pickLocationStep.hideLoading(null);
                    Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                }

                return null;
            }
        });
    }

    /**
     * Builds the screen list in this order: WELCOME, PICK_LOCATION, NO_LABEL, PAYMENT_PREFERENCES,
     * DISCOUNT, NAME, SHARE, adding each optional screen only when its condition holds. Example:
     * selected order, payment not deferred, not dirty, payment not fixed, kind present gives
     * [PICK_LOCATION, PAYMENT_PREFERENCES, DISCOUNT, NAME, SHARE], starting at PICK_LOCATION.
     */
    private void showScreens() {
        if (nameMissing) {

            // WELCOME is skipped when the order is selected, unless payment is deferred and the
            // order is not hidden.
            if (order.isSelected() && !(presenter.isPaymentDeferred() && !order.isHidden())) {
                // A null current screen lets the next added screen claim the start position.
                setCurrentScreen(null); //set to PICK_LOCATION below

            } else {
                getScreens().add(NewGroupFlowView.Screen.WELCOME);
                setCurrentScreen(NewGroupFlowView.Screen.WELCOME);

                // Fetching the page here creates it first, so showWelcomeVariant always has a page
                // to configure.
                GroupWelcomeStep welcomeScreen = (GroupWelcomeStep) getScreenView(NewGroupFlowView.Screen.WELCOME);
                welcomeScreen.showWelcomeVariant(!order.isHidden(),
                        presenter.isOrderAtRestaurant(),
                        presenter.isHost(),
                        presenter.isPaymentDeferred());
            }

            getScreens().add(NewGroupFlowView.Screen.PICK_LOCATION);
            if (getCurrentScreen() == null) {
                setCurrentScreen(NewGroupFlowView.Screen.PICK_LOCATION);
            }

            if (order.isDirty()) {
                getScreens().add(NewGroupFlowView.Screen.NO_LABEL);
                if (getCurrentScreen() == null) {
                    setCurrentScreen(NewGroupFlowView.Screen.NO_LABEL);
                }
            }

            if (!presenter.isPaymentFixed() ) {
                getScreens().add(NewGroupFlowView.Screen.PAYMENT_PREFERENCES);
                if (getCurrentScreen() == null) {
                    setCurrentScreen(NewGroupFlowView.Screen.PAYMENT_PREFERENCES);
                }
            }


            if (order.getKind() != null) {
                getScreens().add(NewGroupFlowView.Screen.DISCOUNT);
                if (getCurrentScreen() == null) {
                    setCurrentScreen(NewGroupFlowView.Screen.DISCOUNT);
                }
            }

            getScreens().add(Screen.NAME);
            if (getCurrentScreen() == null) {
                setCurrentScreen(Screen.NAME);
            }

            getScreens().add(Screen.SHARE);

        } else {
            // The order already has a code, so only the share page is offered.
            setCurrentScreen(Screen.SHARE);
            getScreens().add(NewGroupFlowView.Screen.SHARE);
        }

        // The starting page must be made visible explicitly before the footer is configured for
        // it.
        getScreenView(getCurrentScreen()).setVisibility(View.VISIBLE);
        setScreenVisible(getCurrentScreen(), false);
    }

    @Override
    protected void setScreenVisible(final Enum currentScreen, boolean initial) {

        if( currentScreen == Screen.PICK_LOCATION
         || currentScreen == Screen.LOGIN
         || currentScreen == Screen.DISCOUNT
         || currentScreen == Screen.SHARE
         || (currentScreen == Screen.PAYMENT_PREFERENCES && order.getPinned() == null)) {
            animateFooter(false);
        } else {
            animateFooter(true);
        }

        String action = getResources().getString(R.string.misc_continue);
        if( currentScreen == Screen.WELCOME ) {
            action = getResources().getString(R.string.groupFlow_quickGuide_action);
        } else if( currentScreen == Screen.NAME ) {
            action = getResources().getString(R.string.groupFlow_user_confirmAction);
        }

        setFooterText(action.toUpperCase());

        setOnFooterListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                // On WELCOME the footer moves on only while presenter.isWelcomeSeen() is false.
                boolean canNavigate = true;
                if (currentScreen == Screen.WELCOME) {
                    canNavigate = !presenter.isWelcomeSeen();
                }

                if (canNavigate) {
                    goNext();
                }
            }
        });
    }

    @Override
    protected void advance(Runnable switched) {
        boolean condition = true;
        int currentIndex = getScreens().indexOf(getCurrentScreen());

        switch ((Screen) getCurrentScreen()) {
            case NAME:
                // NAME never moves forward directly; it moves only after the group is created, and
                // it stays put when the name is invalid.
                condition = false;
                final GroupNameStep nameScreen = (GroupNameStep) getScreenView(Screen.NAME);
                if (nameScreen.validateName()) {
                    CoreUtils.hideKeyboard(nameScreen);

                    presenter.setGroupName(nameScreen.getName());
                    showLoading();

                    // Creates the group from the coupon item and the payment choices made on the
                    // earlier pages.
                    presenter.createGroup(order.getItem(),
                            order.isPinned(),
                            order.getStarred()).continueWith(new Continuation<String, Void>() {
                        @Override
                        public Void then(Task<String> task) {
                            hideButtonLoading();

                            if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                                // The returned string becomes the order code, which the share and
                                // open actions read when tapped.
                                order.setCode(task.getResult());

                                // Rebinds the share page so it reflects the order as it stands
                                // after creation.
                                bindShareButtons();
                                skipToNext();
                            } else if( task.isFaulted()) {
                                Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                            }

                            return null;
                        }
                    });
                }
                break;

        }

        if (condition) {
            if ((currentIndex + 1) < getScreens().size()) {
                navigateTo((Enum) getScreens().get(currentIndex + 1), switched);
            }
        }
    }

    @Override
    protected boolean navigateBack(Runnable switched) {
        int currentIndex = getScreens().indexOf(getCurrentScreen());
        if (currentIndex > 0) {
            navigateTo((Enum) getScreens().get(currentIndex - 1), switched);

            if( presenter.needsLogin() ) {
                removeScreen(Screen.LOGIN);
                return getCurrentScreen() != Screen.LOGIN;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    protected StepFlowPage getScreenView(Enum screen) {
        switch ((Screen) screen) {
            case PAYMENT_PREFERENCES:
                if (paymentPreferenceStep == null) {
                    paymentPreferenceStep = new GroupPaymentsPreferencesStep(getContext());

                    String title;
                    String subtitle;
                    String requireDescription;
                    String noRequireDescription;

                    View.OnClickListener onRequireListener;
                    View.OnClickListener onNoRequireListener;

                    // The variant depends on presenter flags, checked in order: ordering at the
                    // restaurant, then no-split, then the default.
                    if( presenter.isOrderAtRestaurant() ) {
                        title = getResources().getString(R.string.groupFlow_paymentPreference_title_orderAtRestaurant);
                        subtitle = getResources().getString(R.string.groupFlow_paymentPreference_subtitle_orderAtRestaurant);
                        requireDescription = getResources().getString(R.string.groupFlow_paymentPreference_everyonePays_orderAtRestaurant);
                        noRequireDescription = getResources().getString(R.string.groupFlow_paymentPreference_organiserPays_orderAtRestaurant);

                        onRequireListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Every "require" choice sets pinned true and starred false. Only
                                // the order-at-restaurant "no require" choice sets starred true.
                                order.setPinned(true);
                                order.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceStep.setPaymentRequired(true);
                            }
                        };

                        onNoRequireListener= new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                order.setPinned(false);
                                order.setStarred(true);
                                animateFooter(true);
                                paymentPreferenceStep.setPaymentRequired(false);
                            }
                        };

                    } else if( presenter.isNoSplit()) {
                        title = getResources().getString(R.string.groupFlow_noSplit_title);
                        subtitle = getResources().getString(R.string.groupFlow_noSplit_subtitle);
                        requireDescription = getResources().getString(R.string.groupFlow_noSplit_require);
                        noRequireDescription = getResources().getString(R.string.groupFlow_noSplit_noRequire);

                        onRequireListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                order.setPinned(true);
                                order.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceStep.setPaymentRequired(true);
                            }
                        };

                        onNoRequireListener= new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                order.setPinned(false);
                                order.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceStep.setPaymentRequired(false);
                            }
                        };

                    } else {
                        title = getResources().getString(R.string.groupFlow_paymentPreference_title);
                        subtitle = getResources().getString(R.string.groupFlow_paymentPreference_subtitle);
                        requireDescription = getResources().getString(R.string.groupFlow_paymentPreference_everyonePays);
                        noRequireDescription = getResources().getString(R.string.groupFlow_paymentPreference_organiserPays);

                        onRequireListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                order.setPinned(true);
                                order.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceStep.setPaymentRequired(true);
                            }
                        };

                        onNoRequireListener= new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                order.setPinned(false);
                                order.setStarred(false);
                                animateFooter(true);
                                paymentPreferenceStep.setPaymentRequired(false);
                            }
                        };
                    }

                    paymentPreferenceStep.bindButtons(onRequireListener, onNoRequireListener, title, subtitle, requireDescription, noRequireDescription);

                    addPage(paymentPreferenceStep);
                }

                return paymentPreferenceStep;

            case NAME:
                if (nameStep == null) {
                    // Assigned before refreshNameStep runs, so that method's own
                    // getScreenView(NAME) call returns this page instead of recursing.
                    nameStep = new GroupNameStep(getContext());
                    refreshNameStep();

                    nameStep.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            goNext();
                        }
                    });

                    addPage(nameStep);
                }

                return nameStep;

            case LOGIN:
                if (loginStep == null) {
                    loginStep = new GroupLoginView(getContext());

                    // Once login finishes, the name header is refreshed with the logged-in data,
                    // and LOGIN is removed after the switch if the presenter still reports
                    // needsLogin.
                    loginStep.setDoneInterface(new Completable() {
                        @Override
                        public void done() { //user finished login
                            refreshNameStep();

                            advance(new Runnable() {
                                @Override
                                public void run() {
                                    if( presenter.needsLogin() ) {
                                        removeScreen(Screen.LOGIN);
                                    }
                                }
                            });
                        }
                    });

                    addPage(loginStep);
                }

                return loginStep;

            case WELCOME:
                if (welcomeStep == null) {
                    welcomeStep = new GroupWelcomeStep(getContext());

                    addPage(welcomeStep);
                }

                return welcomeStep;

            case PICK_LOCATION:
                if (pickLocationStep == null) {
                    pickLocationStep = new PickRestaurantStep(getContext());
                    pickLocationStep.setSearchListener(new SearchListener() {
                        @Override
                        public void onSearch(String text) {
                            searchRestaurants(text);
                        }
                    });

                    // An empty query loads the initial list before the user types anything.
                    searchRestaurants("");

                    addPage(pickLocationStep);
                }

                return pickLocationStep;

            case DISCOUNT:
                if (discountStep == null) {
                    discountStep = new GroupDiscountView(getContext());
                    discountStep.setDiscount(order.getKind(),
                            new DebouncedClickListener() { //accept discount
                                @Override
                                protected void doOnClick(View view) {
                                    // Accepting the offered discount clears any chosen coupon.
                                    // Choosing your own also clears it and then opens the coupon
                                    // walker.
                                    order.setReady(true);

                                    order.setItem(null);

                                    refreshNameStep();

                                    goNext();
                                }
                            },
                            new DebouncedClickListener() { //choose own discount
                                @Override
                                protected void doOnClick(View view) {
                                    order.setReady(false);
                                    order.setItem(null);

                                    showCouponWalker();
                                }
                            });

                    addPage(discountStep);
                }
                return discountStep;

            case SHARE:
                if (shareStep == null) {
                    shareStep = new GroupShareStep(getContext());
                    // Added before bindShareButtons, whose getScreenView(SHARE) call then finds
                    // the cached page rather than recursing.
                    addPage(shareStep);

                    bindShareButtons();
                }

                return shareStep;

            case NO_LABEL:
                if (noLabelStep == null) {
                    noLabelStep = new GroupNoLabelStep(getContext());

                    addPage(noLabelStep);
                }

                return noLabelStep;
        }

        return welcomeStep;
    }

    private void searchRestaurants(String query) {
        // Runs on every search-box change. Only a successful result replaces the list, and each
        // result gets a new adapter whose row taps come back to onGroupSelected.
        presenter.searchGroups(query).continueWith(new Continuation<List<Branch>, Void>() {
            @Override
            public Void then(Task<List<Branch>> task) {
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    pickLocationStep.showResults(new RestaurantAdapter(
                            task.getResult(),
                            presenter.getOrderParams(),
                            NewGroupFlowView.this));
                }

                return null;
            }
        });
    }

    private void bindShareButtons() {
        GroupShareStep shareGroup = (GroupShareStep) getScreenView(Screen.SHARE);

        // The hidden flag is read when binding, while the code is read at tap time.
        shareGroup.bindBackLink(order.isHidden(), new DebouncedClickListener() { //share
            @Override
            protected void doOnClick(View v) {
                presenter.shareGroup(getContext(), order.getCode());
            }
        }, new DebouncedClickListener() { //open order
            @Override
            protected void doOnClick(View view) {
                presenter.openNewGroupOrder(view.getContext(), order.getCode());
            }
        });
    }

    /**
     * Shows the coupon walker over the activity's content view. Its close listener clears
     * couponContainer, so back presses return to normal handling, and refreshes the name header
     * with whatever coupon was applied.
     */
    private void showCouponWalker() {
        Bundle args = new Bundle();
        args.putBoolean("create_group_order", true);

        couponContainer = new CouponWalkerContainer(getContext(), args, new FrameLayout(getContext()));
        couponContainer.addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                couponContainer = null;
                refreshNameStep();
            }
        });

        ViewGroup content = (ViewGroup) getRootView().findViewById(android.R.id.content);
        couponContainer.show(content);
    }

    private void showRemoveCouponDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                R.string.app_name,
                R.string.cart_removeCouponConfirmation,
                R.string.misc_no,
                R.string.misc_yes);

        // The first listener removes the coupon and refreshes the header; the second does nothing.
        confirmDialog.setListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                order.setItem(null);
                refreshNameStep();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no action
            }
        });

        confirmDialog.show();
    }

    /**
     * Wraps loadUser in a task that resolves with true whatever the outcome. A successful non-null
     * user sets the discount kind and the dirty flag. Example: printer warnings, split allowed and
     * not ordering at the restaurant give dirty true, which adds NO_LABEL.
     */
    private Task<Boolean> fetchCart() {
        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();

        showLoading();

        final Task<Venue> getUserTask = presenter.loadUser();

        getUserTask.continueWith(new Continuation<Venue, Void>() {
            @Override
            public Void then(Task<Venue> task) {
                hideButtonLoading();

                if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                    Venue user = task.getResult();
                    if (user != null) {
                        order.setKind(user.getInfo());

                        order.setDirty(user.hasPrinterWarnings()
                                && presenter.isSplitAllowed()
                                && !presenter.isOrderAtRestaurant()
                        );
                    }
                }

                taskSource.setResult(true);
                return null;
            }
        });

        return taskSource.getTask();
    }

    /**
     * The coupon name stays null when no coupon is applied. The warning flag is set when the order
     * is dirty or archived. This creates the NAME page if it is missing.
     */
    private void refreshNameStep() {
        String coupon = null;
        if( order.getItem() != null ) {
            coupon = order.getItem().getBooking().getName();
        }

        GroupNameStep namePage = (GroupNameStep) getScreenView(Screen.NAME);
        namePage.setGroupHeader(presenter.getGroupTitle(),
                presenter.getGroupOrder(),
                coupon,
                order.isDirty() || order.isArchived(),
                presenter.getGroupName(), new DebouncedClickListener() {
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
}
