/*
 * Drives the cart page of a checkout wizard. It shows the order's seats in a paged
 * CartContainerView with a shared CartFooterView, and reacts to cart, coupon and login signals
 * from the sandbox's SignalBus. Construction subscribes to those signals, asks the wizard for its
 * CheckoutConfigurationProvider and binds the first page; that provider then supplies the order,
 * cart and payment data used throughout. Each rebind goes through setCartTable, which fills the
 * footer disabled and binds the pages. Once the cart controller reports an update, it loads
 * discounts, payment options and terms before enabling the footer. Coupon, login and group-order
 * overlays are held in fields so handleBack can close them first, and destroy drops the signal
 * subscriptions.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.CartListener;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.data.ItemState;
import com.evleto.android.core.format.CartTotals;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.MenuOptionsActivity;
import com.evleto.android.core.ui.cart.CartCallbacks;
import com.evleto.android.core.ui.cart.CartContainerView;
import com.evleto.android.core.ui.cart.CartFooterView;
import com.evleto.android.core.ui.cart.CouponView;
import com.evleto.android.core.ui.checkout.hipwizard.auth.StandaloneLoginDialog;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.CouponWalkerContainer;
import com.evleto.android.core.ui.group.GroupFlowPresenter;
import com.evleto.android.core.ui.group.GroupFlowView;
import com.evleto.android.core.ui.options.HeightListener;
import com.evleto.android.core.ui.options.QuantityDialog;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.container.ListDialog;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CodeUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.PriceFormatter;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.evleto.android.core.utils.analytics.appboy.UserAttribute;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.animation.ViewAnimations;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the bus listener and as the CartCallbacks target handed to the cart pages and the
 * footer, so clicks on order lines arrive in the overridden methods below.
 */
public class CartStep extends WizardStepView implements SignalBus.SignalListener, CartCallbacks
{
    /**
     * Static, so every instance uses the same value as its subscription key on the signal bus.
     */
    private final static String TAG = CartStep.class.getSimpleName();
    /**
     * Non-null only while the coupon walker is open; its close listener clears it, and handleBack
     * checks it before anything else but the login dialog.
     */
    private CouponWalkerContainer couponDialog;
    /**
     * Non-null only while the login dialog opened by COUPON_SHOW_LOGIN is showing; both its
     * completion and its close listener clear it.
     */
    private StandaloneLoginDialog loginContainer;
    /**
     * Either found in or added to the provider's footer container by addFooter; it stays null
     * until GET_CHECKOUT_PROVIDER is handled, which is why most uses check it first.
     */
    private CartFooterView cartFooterView;

    /**
     * Paged seat view. When a diner is found, goToDiner puts seat i on page i + 1, and
     * showInitialCartScreen can skip page 0.
     */
    private CartContainerView cartView;
    private CheckoutConfigurationProvider checkoutConfigurationProvider;
    /**
     * startConfirmation replaces this token source on every call after cancelling the previous
     * one, so only the latest discount fetch or submit stays alive.
     */
    private CancellationTokenSource startConfirmationCTS;
    private CancellationTokenSource cancelConfirmationCTS;
    /**
     * Replaced on each getInfoFromServer call after cancelling the previous one, so an older
     * discount or payment-options request is cancelled by a newer rebind.
     */
    private CancellationTokenSource serverInfoCancellation;
    /**
     * True while a quantity change or removal started from the selection menu is in flight;
     * showDialog ignores further menu taps until a callback resets it.
     */
    private boolean isSelectionEditing = false;
    /**
     * Screen height, used as the slide distance by toggleGroupOrderFlow; assigned in the
     * constructor body, which runs after both initializer blocks.
     */
    private int height;
    /**
     * True only during the synchronous refresh triggered by CHECKOUT_COUPON_ADDED, so code reading
     * isCouponJustAdded during that refresh sees true.
     */
    private boolean couponJustAdded = false;
    /**
     * Token for the submit in doCancelConfirmation; a new call cancels the submit still running
     * from the previous one.
     */
    private CancellationTokenSource cts;

    {
        // Instance initializers run after the super constructor and in source order, so getContext
        // and getSandBox already work here and cartView exists before the next block binds it.
        // Unsubscribing TAG before each subscribe drops whatever is registered under that tag for
        // the event, for example by an earlier CartStep.
        getSandBox().getSignalBus().unsubscribe(EventType.CART_REFRESH, TAG);
        getSandBox().getSignalBus().subscribe(EventType.CART_REFRESH, TAG, this);

        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_SHOW_ADD_COUPON, TAG);
        getSandBox().getSignalBus().subscribe(EventType.CHECKOUT_SHOW_ADD_COUPON, TAG, this);

        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_SHOW_REMOVE_COUPON, TAG);
        getSandBox().getSignalBus().subscribe(EventType.CHECKOUT_SHOW_REMOVE_COUPON, TAG, this);

        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_COUPON_ADDED, TAG);
        getSandBox().getSignalBus().subscribe(EventType.CHECKOUT_COUPON_ADDED, TAG, this);

        getSandBox().getSignalBus().unsubscribe(EventType.COUPON_SHOW_LOGIN, TAG);
        getSandBox().getSignalBus().subscribe(EventType.COUPON_SHOW_LOGIN, TAG, this);

        getSandBox().getSignalBus().unsubscribe(EventType.CART_SHOW_REFRESH, TAG);
        getSandBox().getSignalBus().subscribe(EventType.CART_SHOW_REFRESH, TAG, this);

        cartView = new CartContainerView(getContext());
    }

    /**
     * Non-null from openInviteOthers until closeGroupOrderFlow; while set, handleBack passes back
     * presses to it.
     */
    private GroupFlowView groupFlowView;

    {
        // The wizard page answers at once with its provider, which the lines below use.
        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, this);
        // Relies on checkoutConfigurationProvider having been assigned by the request above, since
        // showInitialCartScreen reads the order from it straight away.
        showInitialCartScreen();
        addView(cartView);
        checkoutConfigurationProvider.getAvailableDiscounts();
    }

    public CartStep(Context context) {
        this(context, null);
    }

    public CartStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The full constructor; the two shorter ones pass null attributes and style 0. The initializer
     * blocks run between super(...) and this body, so the cart is already subscribed and bound
     * before height is read.
     */
    public CartStep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        height = CoreUtils.getScreenHeight();
        CoreUtils.logDebug(TAG, "created" + this);
    }

    /**
     * Slides the footer back in when the step is displayed; does nothing until addFooter has
     * attached a footer.
     */
    public void displayView() {
        if (cartFooterView != null) {
            cartFooterView.slideIn();
        }
    }

    /**
     * Leaves the cart for checkout by hiding the cart and asking the wizard to go forward, then
     * records analytics. CART_HIDE carries true here but false on the scheduled path of
     * startConfirmation.
     */
    @Override
    public void startCheckout() {
        Analytics.getInstance().track(AnalyticsEvent.START_CHECKOUT);
        getSandBox().getSignalBus().trigger(EventType.CART_HIDE, true);
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(StepResult.StepAction.GO_NEXT));

        //tracking
        AnalyticsTracker.getInstance()
                .trackScreenOpened("checkout", "Checkout");

        AnalyticsTracker.getInstance().trackCheckoutLoaded();
        AppboyHelper.logUserAttribute(UserAttribute.LAST_START_CHECKOUT);

        // The product is null when no restaurant is chosen.
        com.evleto.android.core.utils.analytics.tracking.AnalyticsTracker.getInstance()
                .trackRestaurantSearch(getSandBox().getCurrentRestaurant() != null ? getSandBox().getCurrentRestaurant().getSelectedProduct() : null, null);


    }

    /**
     * Resolves false after moving to the confirmation step for scheduled orders, and for other
     * orders carries the outcome of submitOrder(true): true on success, its error on a fault,
     * cancelled otherwise. A new call cancels the previous token, so an earlier discount fetch or
     * submit can end cancelled.
     */
    @Override
    public Task<Boolean> startConfirmation() {
        final Task<Boolean>.TaskCompletionSource tsc = Task.create();
        if (startConfirmationCTS != null)
            startConfirmationCTS.cancel();
        startConfirmationCTS = new CancellationTokenSource();
        if (checkoutConfigurationProvider.isScheduled()) {
            // continueWith runs this whatever the discount fetch ends in, including a fault or
            // cancellation, so the cart is hidden and the wizard moves on in every case.
            checkoutConfigurationProvider.getDiscountAmount(startConfirmationCTS.getToken(), true).continueWith(new Continuation<Double, Void>() {
                @Override
                public Void then(Task<Double> task) {
                    getSandBox().getSignalBus().trigger(EventType.CART_HIDE, false);
                    getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CONFIRMATION, new StepResult(StepResult.StepAction.GO_NEXT));
                    tsc.setResult(false);
                    return null;
                }
            });
            Analytics.getInstance().track(AnalyticsEvent.CONFIRM_START_FLOW);

        } else {
            checkoutConfigurationProvider.submitOrder(true, startConfirmationCTS.getToken()).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) {
                    // A task that completed without fault or cancellation counts as success; each
                    // other outcome is mapped onto the returned task unchanged.
                    if (task.isCompleted() && !task.isCancelled() && !task.isFaulted())
                        tsc.setResult(true);
                    else if (task.isFaulted())
                        tsc.setError(task.getError());
                    else
                        tsc.setCancelled();
                    return null;
                }
            });
        }
        return tsc.getTask();
    }

    /**
     * Resolves true after doCancelConfirmation resubmits the order, false when the user declines,
     * or carries the submit's error. With no coupon on the primary seat it resubmits at once
     * without refreshing; with a coupon it asks first and refreshes on success.
     */
    @Override
    public Task<Boolean> cancelConfirmation(final LoadingController loading) {
        final Task<Boolean>.TaskCompletionSource tsc = Task.create();
        boolean hasCoupon = checkoutConfigurationProvider.getOrder().getPrimarySeat().getCoupon() != null;
        if (!hasCoupon) {
            doCancelConfirmation(loading, false).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) {
                    if (task.isCancelled())
                        tsc.setCancelled();
                    else if (task.isFaulted())
                        tsc.setError(task.getError());
                    else
                        tsc.setResult(true);
                    return null;
                }
            });
        } else {
            // The first listener resubmits the order with refresh; the second resolves false
            // without touching the order.
            final ConfirmDialog dialog = new ConfirmDialog(getContext(),
                    R.string.cart_cancelPayment_title, R.string.cart_cancelPayment_message, R.string.misc_no, R.string.misc_yes,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doCancelConfirmation(loading, true).continueWith(new Continuation<Void, Void>() {
                                @Override
                                public Void then(Task<Void> task) {
                                    if (task.isCancelled())
                                        tsc.setCancelled();
                                    else if (task.isFaulted())
                                        tsc.setError(task.getError());
                                    else
                                        tsc.setResult(true);
                                    return null;
                                }
                            });
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tsc.setResult(false);
                        }
                    }
            );
            // trySetResult is a no-op once the task has a result, so a dismissal only resolves
            // false when no listener has set a result yet.
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    tsc.trySetResult(false);
                }
            });
            dialog.show();
        }

        return tsc.getTask();
    }

    /**
     * Mirrors the six subscriptions of the first initializer block; GET_CHECKOUT_PROVIDER is only
     * requested, never subscribed, so it has nothing to drop.
     */
    @Override
    public void destroy() {
        super.destroy();
        CoreUtils.logDebug(TAG, "destroyed: " + this);
        getSandBox().getSignalBus().unsubscribe(EventType.CART_REFRESH, TAG);
        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_SHOW_ADD_COUPON, TAG);
        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_SHOW_REMOVE_COUPON, TAG);
        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_COUPON_ADDED, TAG);
        getSandBox().getSignalBus().unsubscribe(EventType.COUPON_SHOW_LOGIN, TAG);
        getSandBox().getSignalBus().unsubscribe(EventType.CART_SHOW_REFRESH, TAG);
    }

    /**
     * Opens the group-order flow on top of the cart, built from the session's current table rather
     * than the provider's order.
     */
    @Override
    public void openInviteOthers(boolean isSelected) {
        final CheckoutScreen session = CoreManager.getInstance().getSession();
        final Order2 order = session.getCurrentTable();
        ItemState state = new ItemState();
        state.setHidden(true);
        // Archived only for an IN_PERSON order with sharing disabled; for example, IN_PERSON with
        // sharing enabled leaves it unarchived.
        state.setArchived(checkoutConfigurationProvider.getOrder().getDiscount() == OrderType.IN_PERSON && !checkoutConfigurationProvider.isSharingEnabled());
        // A non-empty table note is parsed into the state's code, and the card-payment requirement
        // pins it; with an empty note neither is set.
        if (!TextUtils.isEmpty(order.getNote())) {
            state.setCode(CodeUtils.parseCode(order.getNote()));
            state.setPinned(order.isRequireCardPayments());
        }

        if (isSelected)
            state.setSelected(true);
        else
            state.setSelected(false);

        // A fresh GroupFlowView is made on each call; it is added hidden and then slid in over the
        // cart by toggleGroupOrderFlow.
        groupFlowView = new GroupFlowView(getContext());
        groupFlowView.start(state, new GroupFlowPresenter(session, order) {
            @Override
            public void closeFlow() {
                closeGroupOrderFlow();
            }
        }, true);

        groupFlowView.setVisibility(View.GONE);
        addView(groupFlowView);
        toggleGroupOrderFlow(true);
    }

    /**
     * Routes a tap on an order line to the edit menu or, for lines of other seats, to the reorder
     * menu.
     */
    @Override
    public void onClickSelection(final OrderLine selection) {
        Order2 order = checkoutConfigurationProvider.getOrder();

        // Lines of the primary seat can be edited; lines of other seats offer reordering only when
        // the enable_reorder preference is true, and it defaults to false.
        if (selection.getTier().equals(order.getPrimarySeat())) {
            if (order.getPrimarySeat().isReadyToCheckout()) {
                // A confirmed payment must be cancelled before editing; declining leaves the order
                // and menu untouched.
                final ConfirmDialog dialog =
                        new ConfirmDialog(getContext(), R.string.cart_cancelPayment_title, R.string.cart_cancelPaymentDialogMessage, R.string.misc_no, R.string.misc_yes);
                dialog.setListeners(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog doubles as the LoadingController. doCancelConfirmation
                        // already refreshes on success, and the menu then opens on the refreshed
                        // cart; a fault shows a toast and cancellation does nothing.
                        doCancelConfirmation(dialog, true).continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) {
                                if (!task.isCompleted() || task.isCancelled() || task.isFaulted()) {
                                    if (task.isFaulted())
                                        Toast.makeText(getContext(), R.string.error_serverDown, Toast.LENGTH_SHORT).show();
                                    return null;
                                }

                                refresh();
                                showDialog(selection);
                                return null;
                            }
                        });
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else {
                showDialog(selection);
            }
        } else {
            if (CoreManager.getPreferences().getBoolean("enable_reorder", false)) {
                showAddDialog(selection);
            }
        }
    }

    /**
     * Always consumes the long click by returning true; item details open only for lines of other
     * seats, the opposite of the edit menu in onClickSelection.
     */
    public boolean onLongClickSelection(OrderLine selection) {
        Order2 order = checkoutConfigurationProvider.getOrder();
        if (!selection.getTier().equals(order.getPrimarySeat())) {
            IntentFactory.openItemDetails(getContext(), selection);
        }

        return true;
    }

    /**
     * Builds a three-entry menu whose order the switch below depends on: index 0 adjusts quantity,
     * 1 edits, 2 removes.
     */
    private void showDialog(final OrderLine selection) {
        final Order2 order = checkoutConfigurationProvider.getOrder();
        String edit = getResources().getString(R.string.cart_edit);
        String remove = getResources().getString(R.string.cart_remove);
        String[] options = new String[]{getResources().getString(R.string.cart_adjustQuantity), edit, remove};
        final ListDialog listDialog = new ListDialog(getContext(), getResources().getString(R.string.app_name));
        listDialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                // Drops taps while an earlier quantity change or removal is still waiting for its
                // callback.
                if (isSelectionEditing) {
                    return;
                }

                // Shared by the remove entry; both branches clear the editing flag and the
                // highlighted entry, then close the menu.
                OrderSelectionContract.RemoveSelectionCallback removeCallback = new OrderSelectionContract.RemoveSelectionCallback() {
                    @Override
                    public void onRemoveSelectionSuccess() {
                        // Removes the order's area provider before setCartTable asks for one again
                        // with getAreaProvider, then rebinds on the page the user is on.
                        getSandBox().getPayment().removeAreaProvider(order);
                        int position = cartView.getCurrentItem();
                        setCartTable(position);

                        isSelectionEditing = false;
                        listDialog.clearSelection();
                        dialogInterface.dismiss();
                    }

                    @Override
                    public void onRemoveSelectionError(PaymentResult result) {
                        isSelectionEditing = false;
                        listDialog.clearSelection();
                        dialogInterface.dismiss();
                    }
                };

                switch (i) {
                    case 0: {
                        dialogInterface.dismiss();
                        getSandBox().getPayment().removeAreaProvider(order);
                        QuantityDialog quantityDialog = new QuantityDialog(getContext(), getResources().getString(R.string.options_footer_qty),
                                selection.getCount(), new HeightListener() {
                            @Override
                            public void onIndexChanged(int index) {
                                // The copy is taken before the count changes so addSelection gets
                                // both versions and the error path can restore it; for example a
                                // count changed from 2 to 3 goes back to 2 on error.
                                final OrderLine oldSelection = new OrderLine(selection);
                                selection.setCount(index);
                                isSelectionEditing = true;
                                listDialog.select(0);
                                CoreManager.getInstance().getSession().getOrderSummary().addSelection(selection, oldSelection, new OrderSelectionContract.AddSelectionCallback() {
                                    @Override
                                    public void onAddSelectionSuccess() {
                                        isSelectionEditing = false;
                                        listDialog.clearSelection();
                                        // Success fires SELECTION_ADDED on the session config and
                                        // CART_REFRESH with the provider on this bus, which
                                        // onSignalTriggered stores before refreshing.
                                        CoreManager.getInstance().getSession().getConfig().trigger(EventType.SELECTION_ADDED);
                                        getSandBox().getSignalBus().trigger(EventType.CART_REFRESH, checkoutConfigurationProvider);
                                    }

                                    @Override
                                    public void onAddSelectionError(PaymentResult result) {
                                        isSelectionEditing = false;
                                        listDialog.clearSelection();
                                        selection.setCount(oldSelection.getCount());
                                        Toast.makeText(getContext(), "Cannot update selection!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        quantityDialog.show();
                    }
                    break;
                    case 1: {
                        getSandBox().getPayment().removeAreaProvider(order);
                        dialogInterface.dismiss();
                        // Opens the options screen only for a line with a menu item; the
                        // selectionId extra carries getQuantity of the line.
                        if (selection.getMenuItem() != null) {
                            Intent intent = new Intent(getContext(), MenuOptionsActivity.class);
                            TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
                            TransitionHelper.INSTANCE.putExitAnimation(intent, Transition.UP_DOWN);
                            intent.putExtra("itemId", selection.getMenuItem().getId());
                            intent.putExtra("selectionId", selection.getQuantity());
                            getContext().startActivity(intent);
                        }
                    }
                    break;
                    case 2: {
                        // Set before the call so taps during removal are ignored; both
                        // removeCallback branches reset it.
                        isSelectionEditing = true;
                        listDialog.select(2);

                        removeSelection(selection, removeCallback);
                    }
                    break;
                }
            }
        });
        listDialog.show();
    }

    /**
     * Offers a single entry at index 0 that opens the line's item details, again only when the
     * line has a menu item.
     */
    private void showAddDialog(final OrderLine selection) {
        final Order2 order = checkoutConfigurationProvider.getOrder();
        String[] options = new String[]{"I want this"};
        final ListDialog listDialog = new ListDialog(getContext(), getResources().getString(R.string.app_name));
        listDialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                         getSandBox().getPayment().removeAreaProvider(order);
                        dialogInterface.dismiss();
                        if (selection.getMenuItem() != null) {
                            IntentFactory.openItemDetails(getContext(), selection);
                        }
                }
            }
        });
        listDialog.show();
    }

    /**
     * Resubmits the order with false under a fresh token while the given LoadingController shows
     * progress, and refreshes on success only when asked to.
     */
    private Task<Void> doCancelConfirmation(final LoadingController loading, final boolean refreshOnSuccess) {
        if (cts != null)
            cts.cancel();
        cts = new CancellationTokenSource();
        loading.showLoading();
        return checkoutConfigurationProvider.submitOrder(false, cts.getToken())
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        loading.hideLoading(null);
                        // Only a fault reaches the caller, by rethrowing; a cancelled submit
                        // returns null, so the returned task completes without a refresh.
                        if (!task.isCompleted() || task.isCancelled() || task.isFaulted()) {
                            if (task.isFaulted())
                                throw task.getError();
                            return null;
                        }
                        if (refreshOnSuccess)
                            refresh();
                        return null;
                    }
                });
    }

    /**
     * Pages to a diner's seat: with seats [A, B, C], diner B is found at i = 1 and page 2 is
     * shown. A diner not in the list leaves the index at 0, so page 0 is shown.
     */
    @Override
    public void goToDiner(UserAccount diner) {
        Order2 order = checkoutConfigurationProvider.getOrder();
        List<UserAccount> seats = order.getAllSeats();

        int seatIndex = 0;
        for (int i = 0; i < order.getAllSeats().size(); i++) {
            if (diner.equals(seats.get(i))) {
                seatIndex = i + 1;
                break;
            }
        }

        cartView.setCurrentItem(seatIndex);
    }

    /**
     * Read live from the provider's order each time, so it follows the primary seat's
     * ready-to-checkout state as it changes.
     */
    @Override
    public boolean isConfirmedPayed() {
        return checkoutConfigurationProvider.getOrder().getPrimarySeat().isReadyToCheckout();
    }

    @Override
    public boolean isCouponJustAdded() {
        return couponJustAdded;
    }

    /**
     * Answers with the provider's sharing flag.
     */
    @Override
    public boolean isExpressLunch() {
        return checkoutConfigurationProvider.isSharingEnabled();
    }

    /**
     * Any signal whose first value is a CheckoutConfigurationProvider replaces the stored provider
     * before the switch; this is how CART_REFRESH and the GET_CHECKOUT_PROVIDER reply pass it in.
     */
    @Override
    public void onSignalTriggered(EventType eventType, Object... value) {
        if (value != null && value[0] instanceof CheckoutConfigurationProvider) {
            checkoutConfigurationProvider = (CheckoutConfigurationProvider) value[0];
        }

        switch (eventType) {
            case CART_REFRESH:
                refresh();
                break;
            case GET_CHECKOUT_PROVIDER:
                // value[1] is compared with CartStep.class to choose the footer's visibility,
                // which addFooter only applies when it first attaches a footer.
                addFooter(checkoutConfigurationProvider.getFooterContainer(), value[1].equals(CartStep.class));
                break;
            case CHECKOUT_SHOW_ADD_COUPON:
                // The coupon walker opens only when checkForCardConfirmation resolves true,
                // meaning no payment was confirmed, or the user went on and confirmOrder did not
                // fault.
                checkForCardConfirmation().continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        if (task.getResult() && task.isCompleted() && !task.isFaulted()) {
                            // Shown in the activity's content root, not inside this view, so it
                            // covers the whole screen; its close listener clears the field.
                            couponDialog = new CouponWalkerContainer(getContext(), new Bundle(), new FrameLayout(getContext()));
                            couponDialog.addOnCloseListener(new BaseDialog.OnCloseListener() {
                                @Override
                                public void onClose() {
                                    couponDialog = null;
                                }
                            });
                            couponDialog.show((ViewGroup) getRootView().findViewById(android.R.id.content));
                        }

                        return null;
                    }
                });
                break;
            case CHECKOUT_SHOW_REMOVE_COUPON:
                CoreUtils.logDebug(TAG, "show remove coupon: " + this);
                // Read before checkForCardConfirmation runs, so the decline branch below still
                // knows whether a confirmed payment existed when the signal arrived.
                final boolean isConfirmedPayed = checkoutConfigurationProvider.getOrder().getPrimarySeat().isReadyToCheckout();
                checkForCardConfirmation().continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        if (task.getResult() && task.isCompleted() && !task.isFaulted()) {
                            // For this signal value[0] is the CouponView that asked for the
                            // removal, not a provider.
                            final CouponView couponView = (CouponView) value[0];
                            final ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), R.string.app_name,
                                    R.string.cart_removeCouponConfirmation, R.string.misc_no, R.string.misc_yes);
                            confirmDialog.setListeners(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserAccount user = checkoutConfigurationProvider.getOrder().getPrimarySeat();
                                    // Removal only runs when the primary seat has orders and
                                    // targets the promotion of its first order; with no orders the
                                    // first listener does nothing.
                                    if (user.hasOrders()) {
                                        confirmDialog.showLoading();
                                        checkoutConfigurationProvider.removePromotion(user.getOrders().get(0))
                                                .continueWith(new Continuation<Boolean, Void>() {
                                                    @Override
                                                    public Void then(Task<Boolean> task) {
                                                        confirmDialog.hideLoading(null);
                                                        // Loading is hidden before any outcome check, so the
                                                        // dialog stops spinning even on failure; only a
                                                        // fault shows its message.
                                                        if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                                                            if (task.isFaulted())
                                                                Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                                                            return null;
                                                        }

                                                        // After a successful removal the CouponView reloads
                                                        // with false, and the cart refreshes when that
                                                        // finishes, whatever its outcome.
                                                        couponView.onCouponFetched(false).continueWith(new Continuation<Void, Void>() {
                                                            @Override
                                                            public Void then(Task<Void> task) {
                                                                refresh();
                                                                return null;
                                                            }
                                                        });

                                                        return null;
                                                    }
                                                });
                                    }
                                }
                            }, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Declining removal still redraws the cart when a confirmed
                                    // payment existed at signal time.
                                    if (isConfirmedPayed) {
                                        refresh();
                                    }
                                }
                            });
                            confirmDialog.show();
                        }

                        return null;
                    }
                });
                break;
            case CHECKOUT_COUPON_ADDED:
                // Raised only around the synchronous refresh, so it reads false again as soon as
                // this case returns.
                couponJustAdded = true;
                refresh();
                couponJustAdded = false;
                break;
            case COUPON_SHOW_LOGIN:
                // The bundle tells the login dialog which message to show and to run validation.
                Bundle bundle = new Bundle();
                bundle.putString("login_message", getContext().getResources().getString(R.string.auth_start_title_forCoupons));
                bundle.putBoolean("show_validation", true);

                loginContainer = new StandaloneLoginDialog(getContext(), bundle);
                loginContainer.show((ViewGroup) getRootView().findViewById(android.R.id.content));
                // On completion the bus is asked to validate the coupon, then the dialog closes
                // and the field is cleared.
                loginContainer.configure(new Completable() {
                    @Override
                    public void done() {
                        getSandBox().getSignalBus().fire(EventType.CART_VALIDATE_COUPON);
                        loginContainer.close();
                        loginContainer = null;
                    }
                }, getContext().getResources().getString(R.string.checkout_orderSummary_coupon_title));

                // Also clears the field when the dialog closes another way, so handleBack stops
                // sending back presses to it.
                loginContainer.addOnCloseListener(new BaseDialog.OnCloseListener() {
                    @Override
                    public void onClose() {
                        loginContainer = null;
                    }
                });
                break;
            case CART_SHOW_REFRESH:
                // Repaints footer items only; the cart pages are not rebound.
                updateFooter();
                break;
        }
    }

    /**
     * Closes overlays in a fixed order (login, then coupon walker, then group flow) and returns
     * true while any is open; with none open the cart view decides.
     */
    @Override
    public boolean handleBack() {
        if (couponDialog == null
                && loginContainer == null
                && groupFlowView == null)
            return cartView.canGoBack();

        if (loginContainer != null) {
            loginContainer.close();
            return true;
        }
        if (couponDialog != null) {
            couponDialog.close();
            return true;
        }
        // Reached only with groupFlowView set, because the first check returned when all three
        // fields were null; when the flow has no step to go back to, it is closed.
        if (!groupFlowView.goBack())
            closeGroupOrderFlow();
        return true;
    }

    /**
     * Does not rebind here; it only fires CART_TRIGGER_REFRESH on the bus for whoever listens.
     */
    @Override
    public void triggerRefresh() {
        getSandBox().getSignalBus().fire(EventType.CART_TRIGGER_REFRESH);
    }

    /**
     * Skips page 0 when tips are not allowed: a current page of 0 becomes 1, and any other page is
     * kept. Nothing is bound while the provider has no order.
     */
    private void showInitialCartScreen() {
        if (checkoutConfigurationProvider.getOrder() != null) {
            int position = cartView.getCurrentItem();
            if (position == 0) {
                if (!checkoutConfigurationProvider.isTipAllowed()) {
                    position = 1;
                }
            }

            setCartTable(position);
        }
    }


    /**
     * Resolves true at once when the primary seat has no confirmed payment. Otherwise it asks
     * first: the first listener runs confirmOrder and the second resolves false.
     */
    private Task<Boolean> checkForCardConfirmation() {
        final Task<Boolean>.TaskCompletionSource tsc = Task.create();
        final boolean isConfirmedPayed = checkoutConfigurationProvider.getOrder().getPrimarySeat().isReadyToCheckout();
        if (isConfirmedPayed) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), R.string.cart_cancelPayment_title,
                    R.string.cart_cancelPaymentDialogMessage, R.string.misc_no, R.string.misc_yes);
            confirmDialog.setListeners(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.showLoading();
                    CoreManager.getInstance().getSession().getOrderSummary().confirmOrder().continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) {
                            confirmDialog.hideLoading(null);
                            // Only a fault resolves false and shows its message; cancellation
                            // falls into the else branch and resolves true.
                            if (task.isFaulted()) {
                                tsc.setResult(false);
                                Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                            } else
                                tsc.setResult(true);
                            return null;
                        }
                    });
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tsc.setResult(false);
                }
            });
            confirmDialog.show();
        } else
            tsc.setResult(true);


        return tsc.getTask();
    }

    /**
     * Removes the area provider of the sandbox's current order, while setCartTable reads the
     * provider's order, then rebinds on the page currently shown.
     */
    private void refresh() {
        getSandBox().getPayment().removeAreaProvider(getSandBox().getCurrentOrder());
        setCartTable(cartView.getCurrentItem());
    }

    /**
     * Attaches the footer once: later calls return without changes because cartFooterView is
     * already set.
     */
    private void addFooter(FrameLayout container, boolean displayCart) {
        if (cartFooterView == null) {
            // Reuses a CartFooterView already in the container, so steps sharing the container
            // share one footer.
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof CartFooterView) {
                    cartFooterView = (CartFooterView) container.getChildAt(i);
                    break;
                }
            }

            if (cartFooterView == null) {
                cartFooterView = new CartFooterView(getContext());
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
                // Inserted at index childCount - 1, just before the last child, so the last child
                // is drawn above it; for example, with 3 children the footer goes to index 2. On
                // an empty container the index is -1, which appends.
                container.addView(cartFooterView, container.getChildCount() - 1, params);
            }

            // The page listener links page swipes to this footer and the provider's listener, and
            // is set only when the footer is first attached.
            cartView.setOnPageChangeListener(cartFooterView, checkoutConfigurationProvider.getPageChangeListener());
            if (displayCart) {
                cartFooterView.setVisibility(View.VISIBLE);
            } else {
                cartFooterView.setVisibility(View.GONE);
            }
        }
    }

    private void removeSelection(OrderLine selection, OrderSelectionContract.RemoveSelectionCallback removeCallback) {
        CoreManager.getInstance().getSession().getOrderSummary().removeSelection(selection, new SelectionRemovalCallback(removeCallback));
    }

    /**
     * Rebinds the given page and fills the footer in a disabled state; the cart controller
     * listener then loads server data and enables it.
     */
    private void setCartTable(int position) {
        Order2 order = checkoutConfigurationProvider.getOrder();
        CartController cartController = CoreManager.getInstance().getSession().getPayment().getAreaProvider(order);
        boolean hasSubmitResult = cartController.hasResult();
        // An existing submit result is fetched here; otherwise the listener below fetches it after
        // the next cart update.
        if (hasSubmitResult) {
            checkoutConfigurationProvider.getSubmitResult();
        }
        if (cartFooterView != null) {
            cartFooterView.setItems(order.getAllSeats(), order.isSeated(), order.hasCharges(), checkoutConfigurationProvider.isCartEmpty(),
                    this, getMinOrderMessage(CartTotals.getCartTotal(order), order.getDiscount()),
                    checkoutConfigurationProvider.isRoomNoRequired(), showDeliveryFeeBanner(), false,
                    false, checkoutConfigurationProvider.isPaymentReady(),
                    getFooterText(), checkoutConfigurationProvider.isTipAllowed(),
                    checkoutConfigurationProvider.getMatchingItems(order.getAllSeats()));
            // Stays disabled until getInfoFromServer finishes, so footer actions cannot use data
            // that is still loading.
            cartFooterView.setEnableAll(false);
        }


        // The position is passed through unchanged, so callers choose the page, for example
        // refresh keeps the current one.
        cartView.bind(order,
                position,
                this,
                checkoutConfigurationProvider.getCart(),
                checkoutConfigurationProvider.getTotalAmount(),
                cartFooterView.getBannerHeight());

        // Copy captured by the listener, so it fetches the submit result only when none existed at
        // bind time.
        boolean finalHasSubmitResult = hasSubmitResult;
        cartController.addListener(new CartListener() {
            @Override
            public void onCartUpdated(List<? extends LineItem> t, boolean error) {
                if (!finalHasSubmitResult) {
                    checkoutConfigurationProvider.getSubmitResult();
                }
                // Every cart update reloads server info for the page bound here, cancelling any
                // load still running.
                getInfoFromServer(order, position);
            }

            @Override
            public void onCartMessage(String message) {
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }, 0);
    }

    /**
     * Loads discounts, payment options and terms together and, when all succeed, re-enables and
     * refills the footer and scrolls it to the given page.
     */
    private void getInfoFromServer(final Order2 order, final int index) {
        if (serverInfoCancellation != null)
            serverInfoCancellation.cancel();
        serverInfoCancellation = new CancellationTokenSource();

        List<Task<?>> tasks = new ArrayList<>();
        tasks.add(checkoutConfigurationProvider.getDiscountAmount(serverInfoCancellation.getToken(), true));
        tasks.add(checkoutConfigurationProvider.getPaymentOptions(serverInfoCancellation.getToken(), true));
        // Terms info gets its own new token, so a later call cancels the discount and
        // payment-option requests but not this one. Its continuation returns null on every
        // outcome, so whenAll can only fault through the other two tasks.
        tasks.add(getSandBox().getServerInfo().getTermsInfo(new CancellationTokenSource().getToken())
                .continueWith(new Continuation<ContactInfo, Void>() {
                    @Override
                    public Void then(Task<ContactInfo> task) {
                        if (task.isCancelled())
                            return null;
                        if (!task.isCompleted() || task.isFaulted()) {
                            if (task.isFaulted())
                                Toast.makeText(getContext(), getContext().getString(R.string.error_serverDown), Toast.LENGTH_SHORT).show();
                            return null;
                        }
                        checkoutConfigurationProvider.setContactInfo(task.getResult());
                        return null;
                    }
                }));

        // A cancellation ends quietly, a fault shows the server-down toast, and only success
        // touches the footer.
        Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (task.isCancelled())
                    return null;
                if (!task.isCompleted() || task.isFaulted()) {
                    if (task.isFaulted())
                        Toast.makeText(getContext(), getContext().getString(R.string.error_serverDown), Toast.LENGTH_SHORT).show();
                    return null;
                }

                if (cartFooterView != null) {
                    cartFooterView.setEnableAll(true);
                    // The cart total is recomputed here because the server data just loaded can
                    // change the minimum-order message.
                    double amount = CartTotals.getCartTotal(order);
                    cartFooterView.setItems(order.getAllSeats(), order.isSeated(), order.hasCharges(),
                            checkoutConfigurationProvider.isCartEmpty(), CartStep.this, getMinOrderMessage(amount, order.getDiscount()),
                            checkoutConfigurationProvider.isRoomNoRequired(), showDeliveryFeeBanner(), false,
                            false, checkoutConfigurationProvider.isPaymentReady(), getFooterText(),
                            checkoutConfigurationProvider.isTipAllowed(), checkoutConfigurationProvider.getMatchingItems(order.getAllSeats()));
                    cartFooterView.applyScrollOffset(index, 0.0F);
                }
                return null;
            }
        });
    }

    /**
     * The banner needs all three: a logged-in user, a seated order and an order type of DELIVERY.
     */
    private boolean showDeliveryFeeBanner() {
        return checkoutConfigurationProvider.isLoggedIn()
                && checkoutConfigurationProvider.getOrder().isSeated()
                && checkoutConfigurationProvider.getOrder().getDiscount() == OrderType.DELIVERY;
    }

    /**
     * Returns a message only for DELIVERY orders below the minimum, taken from getTotalAmount. A
     * minimum of 15.00 with a cart of 12.50 gives the message with 15.00 in the restaurant's
     * currency; a cart of 20.00, a minimum of 0 or any other order type gives null.
     */
    private String getMinOrderMessage(double amount, OrderType type) {
        String minOrder = null;
        if (type == OrderType.DELIVERY) {
            double minAmount = checkoutConfigurationProvider.getTotalAmount();
            if (minAmount > 0 && minAmount > amount) {
                minOrder = getContext().getString(R.string.cart_minOrder,
                        PriceFormatter.getInstance().formatPlainPrice(minAmount, getSandBox().getCurrentRestaurant().getCurrency()));
            }
        }

        return minOrder;
    }

    /**
     * Refills footer items with the current page index and leaves the footer's enabled state as it
     * is, unlike the disable and enable cycle of setCartTable.
     */
    private void updateFooter() {
        if (cartFooterView != null) {
            Order2 order = checkoutConfigurationProvider.getOrder();
            cartFooterView.populateItems(order.getAllSeats(), order.isSeated(), order.hasCharges(), cartView.getCurrentItem(),
                    checkoutConfigurationProvider.isCartEmpty(), getMinOrderMessage(CartTotals.getCartTotal(order),
                            order.getDiscount()), showDeliveryFeeBanner(), checkoutConfigurationProvider.isRoomNoRequired(),
                    false, false,
                    checkoutConfigurationProvider.isPaymentReady(), getFooterText(), checkoutConfigurationProvider.isTipAllowed(),
                    checkoutConfigurationProvider.getMatchingItems(order.getAllSeats()));
        }
    }

    /**
     * true hides the title, slides the group flow in over the cart by the screen height and slides
     * the footer out; false reverses each step.
     */
    private void toggleGroupOrderFlow(boolean toggle) {
        if (toggle) {
            getSandBox().getSignalBus().fire(EventType.CART_HIDE_TITLE);
            ViewAnimations.INSTANCE.slideViews(groupFlowView, cartView, true, height, true, null);
            if (cartFooterView != null) {
                cartFooterView.slideOut();
            }
        } else {
            getSandBox().getSignalBus().fire(EventType.CART_SHOW_TITLE);
            ViewAnimations.INSTANCE.slideViews(cartView, groupFlowView, false, height, true, null);
            if (cartFooterView != null) {
                cartFooterView.slideIn();
            }
        }
    }

    /**
     * Clearing groupFlowView makes handleBack fall back to the cart view, and the refresh shows
     * any changes made in the flow.
     */
    private void closeGroupOrderFlow() {
        toggleGroupOrderFlow(false);
        groupFlowView = null;
        refresh();
    }

    /**
     * The footer text is the provider's tip text.
     */
    private String getFooterText() {
        return checkoutConfigurationProvider.getTipText();
    }

    /**
     * Wraps a removal callback so that an error always shows a toast before the delegate, which
     * may be null, is told.
     */
    private static class SelectionRemovalCallback implements OrderSelectionContract.RemoveSelectionCallback {
        private final OrderSelectionContract.RemoveSelectionCallback delegate;

        public SelectionRemovalCallback(OrderSelectionContract.RemoveSelectionCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onRemoveSelectionSuccess() {
            if (delegate != null) {
                delegate.onRemoveSelectionSuccess();
            }
        }

        @Override
        public void onRemoveSelectionError(PaymentResult result) {
            // Uses the application context, so the toast does not need this view or its activity.
            Toast.makeText(CoreManager.getInstance().getApplication(), "Cannot remove selection!", Toast.LENGTH_SHORT).show();
            if (delegate != null) {
                delegate.onRemoveSelectionError(result);
            }
        }
    }
}
