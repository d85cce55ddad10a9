/*
 * Runs the shared steps that URL actions use to load restaurants, menus and tables. The public
 * handle checks the URL with the subclass's matchesUrl and, on a match, passes it to handle2. The
 * helpers reach the current session through the CoreManager singleton. Table work is chained as
 * tasks: createTable, then setupTopic, then setupTable, then markTableLoaded. Two pending
 * operations are kept in fields (the createTable token source and the table-update subscriber);
 * cancel() stops both, and starting a new one cancels the one it replaces.
 */
package com.evleto.android.core.action;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.TableManager;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.listeners.SelectionListener;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.proxy.CallbackProxy;

/**
 * Base class for actions handling a URL.
 */
public abstract class BaseAction implements Action {
    /**
     * Uses the runtime subclass's simple name, so log lines show which concrete action wrote them.
     */
    protected final String tag = this.getClass().getSimpleName();

    /**
     * Token source of the most recent createTable call; it is cancelled when a new creation starts
     * or when cancel() runs.
     */
    private bolts.CancellationTokenSource cancelSource;

    /**
     * Proxy subscriber for table updates created by setupTable when it updates a table; it is
     * stored so that it can be cancelled later.
     */
    private TableManager.TableUpdateCallbacks pendingCancel;

    private String currentUrl;

    /**
     * Subclass test for whether a URL belongs to this action; canHandle delegates to it.
     */
    protected abstract boolean matchesUrl(String url);

    /**
     * Subclass work for a URL that already passed matchesUrl.
     */
    protected abstract void handle2(String url, InvitationView presenter, ProcessingCallback callback);

    @Override
    public void cancel() {
        if (cancelSource != null) {
            cancelSource.cancel();
            cancelSource = null;
        }

        if (pendingCancel != null) {
            pendingCancel.setCancel();
            pendingCancel = null;
        }
    }

    @Override
    public boolean canHandle(String url) {
        return matchesUrl(url);
    }

    /**
     * When the URL does not match, nothing runs and the callback is never notified, so callers
     * must check canHandle first if they need a reply.
     */
    @Override
    public void handle(String url, InvitationView presenter,
                       Action.ProcessingCallback callback) {
        if (canHandle(url)) {
            handle2(url, presenter, callback);
        }
    }

    protected Activity getActivity() {
        return CoreManager.getInstance().getCurrentActivity();
    }

    /**
     * Returns null by default. The value is passed as the second table to subscribeTableUpdates,
     * and subclasses can override it.
     */
    protected Order2 getTable() {
        return null;
    }

    /**
     * Called with false by both dialog buttons in proceed, after the activity has been told to
     * finish.
     */
    protected void onFinishRequested(boolean finish) {
    }

    @Override
    public void setUrl(String url) {
        currentUrl = url;
    }

    /**
     * Shows a dialog that cannot be cancelled. Both buttons turn analytics off and finish the
     * current activity. The positive button first starts an intent built from the session name.
     */
    private void proceed() {
        ConfirmDialog dialog = new ConfirmDialog(
                this.getActivity(),
                R.string.error_upgrade_title,
                R.string.error_upgrade,
                R.string.error_upgrade_dontUpgrade,
                R.string.error_upgrade_doUpgrade,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = IntentFactory.createIntent(CoreManager.getInstance().getSession().getName());
                        getActivity().startActivity(intent);

                        CoreManager.getInstance().setAnalyticsEnabled(false);

                        getActivity().finish();
                        onFinishRequested(false);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoreManager.getInstance().setAnalyticsEnabled(false);

                        getActivity().finish();
                        onFinishRequested(false);
                    }
                }
        );

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Gives a new user the placeholder first name before handing the session's UserInfo to the
     * listener, so the session object itself is changed.
     */
    protected void populateUser(SelectionListener listener) {
        UserInfo userInfo = CoreManager.getInstance().getSession().getCart();
        if (userInfo.isNewUser()) {
            userInfo.setFirstName("hipUser");
        }
        listener.onSelected(userInfo);
    }

    /**
     * Wraps the caller's listener. On a debug build a successful lookup shows the proceed dialog
     * and is not forwarded. Errors are always passed through unchanged.
     */
    protected void fetchRestaurant(final String merchantId, String cartId, boolean setExisting, final RestaurantService.RestaurantListener listener) {
        CoreManager.getInstance().getSession().getDelivery().getRestaurant(merchantId, cartId, setExisting, new RestaurantService.RestaurantListener() {
            @Override
            public void onGetRestaurantSuccess(Restaurant restaurant) {
                if (CoreManager.getInstance().isDebugBuild()) {
                    BaseAction.this.proceed();
                } else {
                    listener.onGetRestaurantSuccess(restaurant);
                }
            }

            @Override
            public void onGetRestaurantError(PaymentResult error) {
                listener.onGetRestaurantError(error);
            }
        });
    }

    /**
     * The menu is not returned here; it arrives later through the registered listener.
     */
    protected void loadMenu(MenuRepository.GetMenuListener listener) {
        CoreUtils.logDebug(tag, "Starting to load menu ...");

        CoreManager.getInstance().getSession().getRestaurant().addGetMenuListener(listener);
    }

    /**
     * Wraps the session's current user in a UserAccount marked as the current user and uses it as
     * the table's primary seat.
     */
    protected bolts.Task<Boolean> setupTopic(Order2 order, boolean isJoining) {
        UserInfo user = CoreManager.getInstance().getSession().getTotals().getCurrentUser();
        UserAccount userAccount = new UserAccount(user);
        userAccount.setCurrentUser(true);
        return setupTable(userAccount, order, isJoining);
    }

    /**
     * Returns a task that finishes with the outcome of markTableLoaded. When update is true, it
     * waits first for the table-update subscription to succeed. A subscription error becomes an
     * Exception whose message is the error's token.
     */
    protected bolts.Task<Boolean> setupTable(UserAccount userAccount, final Order2 order, final boolean update) {
        final bolts.TaskCompletionSource completion = new bolts.TaskCompletionSource();

        CoreUtils.logDebug(tag, "Table topic setup initialized...");

        // With a null account, the order's primary seat and dirty flag are left as they were.
        if (userAccount != null) {
            order.setPrimarySeat(userAccount);
            order.setDirty(false);
        }

        if (update) {
            final TableManager tableManager = CoreManager.getInstance().getSession().getPayment();
            TableManager.UpdateTableListener listener = new TableManager.UpdateTableListener() {
                @Override
                public void onUpdateTableSuccess(Order2 order) {
                    CoreUtils.logDebug(tag, "Updating table with success ...");

                    markTableLoaded(order).continueWith(new bolts.Continuation<Boolean, Void>() {
                        @Override
                        public Void then(bolts.Task<Boolean> task) {
                            if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                completion.setResult(task.getResult());
                            } else if (task.isFaulted()) {
                                completion.setError(task.getError());
                            } else {
                                completion.setCancelled();
                            }

                            return null;
                        }
                    });
                }

                @Override
                public void onUpdateTableError(PaymentResult error) {
                    CoreUtils.logDebug(tag, "Error updating table ...");

                    completion.setError(new Exception(error.getToken()));
                }
            };

            // Cancels any earlier subscriber so that only one table-update subscription from this
            // action stays active.
            if (pendingCancel != null) {
                pendingCancel.setCancel();
            }

            // The listener is wrapped in a TableUpdateCallbacks proxy and kept in pendingCancel,
            // which lets cancel() call setCancel on it.
            pendingCancel = CallbackProxy.create(listener, TableManager.TableUpdateCallbacks.class);

            tableManager.subscribeTableUpdates(order, getTable(), pendingCancel);
        } else {
            markTableLoaded(order).continueWith(new bolts.Continuation<Boolean, Void>() {
                @Override
                public Void then(bolts.Task<Boolean> task) {
                    if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                        completion.setResult(task.getResult());
                    } else if (task.isFaulted()) {
                        completion.setError(task.getError());
                    } else {
                        completion.setCancelled();
                    }

                    return null;
                }
            });
        }

        return completion.getTask();
    }

    /**
     * Creates a virtual table and then sets it up with setupTopic(order, false). If both succeed,
     * it makes the order the current table, shows the empty state, refreshes the table and
     * completes with the setup result. If either step faults, it shows the error message as a
     * toast and fails the returned task.
     */
    protected bolts.Task<Boolean> createTable(OrderType orderType, final boolean joining) {
        CoreUtils.logDebug(tag, "Start table creation ...");

        final bolts.TaskCompletionSource completion = new bolts.TaskCompletionSource();
        final TableManager tableManager = CoreManager.getInstance().getSession().getPayment();

        // Cancels any creation still in flight before replacing the token source, so only the
        // newest request can still complete.
        if (this.cancelSource != null) {
            cancelSource.cancel();
        }

        this.cancelSource = new bolts.CancellationTokenSource();

        tableManager.createVirtualTable(joining, orderType, cancelSource.getToken()).continueWith(new bolts.Continuation<Order2, Void>() {
            @Override
            public Void then(bolts.Task<Order2> task) {
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    final Order2 order = task.getResult();

                    CoreUtils.logDebug(tag, "Table successfully created");

                    setupTopic(order, false).continueWith(new bolts.Continuation<Boolean, Void>() {
                        @Override
                        public Void then(bolts.Task<Boolean> task) {
                            if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                tableManager.setCurrentTable(order);

                                leaveTable();

                                tableManager.refreshCurrentTable(false);

                                completion.setResult(task.getResult());
                            } else if (task.isFaulted()) {
                                completion.setError(task.getError());

                                // The current activity can be null, so the toast is shown only
                                // when one exists.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }

                            return null;
                        }
                    });
                } else if (task.isFaulted()) {
                    CoreUtils.logDebug(tag, "Table creation failed");

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                    }

                    completion.setError(task.getError());
                }

                return null;
            }
        });

        return completion.getTask();
    }

    protected void leaveTable() {
        CoreManager.getInstance().getSession().showEmptyState();
    }

    /**
     * Triggers CODE_CLAIMED with the order type only for a signed-in current user; otherwise
     * nothing happens.
     */
    protected void claimTable(OrderType orderType) {
        CheckoutScreen session = CoreManager.getInstance().getSession();

        if (session.getTotals().getCurrentUser().isSignedIn()) {
            session.getConfig().trigger(EventType.CODE_CLAIMED, new Object[]{orderType});
        }
    }

    protected void joinTable(Order2 order, TableManager.JoinedListener listener) {
        CoreUtils.logDebug(tag, "Perform joining table ...");

        CoreManager.getInstance().getSession().getPayment().joinTable(order, listener);
    }


    /**
     * Fires CONTENT_TABLE_LOADED synchronously and returns a task that has already completed with
     * true.
     */
    protected bolts.Task<Boolean> markTableLoaded(final Order2 order) {
        bolts.TaskCompletionSource completion = new bolts.TaskCompletionSource();

        CheckoutScreen session = CoreManager.getInstance().getSession();

        session.getConfig().fire(EventType.CONTENT_TABLE_LOADED);

        completion.setResult(true);

        return completion.getTask();
    }
}
