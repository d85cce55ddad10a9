/*
 * Claims a table join code and prepares the session to join or create a table. handle2 strips the
 * prefix and fetches the restaurant for the id through a cancellable proxied request. On success,
 * continueWithClaim stores the restaurant in the session, builds a TableState from the table
 * remembered for it, and passes an order type to claimTable. confirmOrder, proceed, checkOrderType
 * and getTable2 cast that stored state to TableState, so initTableState must run before them. The
 * processing callback is kept until onFinishRequested reports completion once and then clears it.
 */
package com.evleto.android.core.action;

import android.util.Pair;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.OrderMethodFlags;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.OrderTypeHolder;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.TableManager;
import com.evleto.android.core.ui.widgets.listeners.SelectionListener;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.evleto.android.core.format.Eligibility;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Handles new table join code URL.
 */
public class TableCodeHandler extends BaseCodeHandler implements TableSession {

    private SessionTag state;
    private RestaurantService.RestaurantRequest pendingClaim;

    protected Action.ProcessingCallback callback;

    @Override
    public void cancel() {
        super.cancel();
        if (pendingClaim != null) {
            pendingClaim.setCancel();
            pendingClaim = null;
        }
    }

    @Override
    protected void handle2(String url, final InvitationView view, final Action.ProcessingCallback callback) {
        // Expects the 18-character prefix that every branch of matchesUrl requires; substring
        // throws on anything shorter.
        String id = url.substring(18);
        CoreUtils.logDebug(tag, "Actual code extracted id [" + id + "]");
        // Kept so onFinishRequested can report completion after the asynchronous claim.
        this.callback = callback;
        // get restaurant by id claims code
        RestaurantService.RestaurantListener listener = new RestaurantService.RestaurantListener() {
            @Override
            public void onGetRestaurantSuccess(Restaurant value) {
                CoreUtils.logDebug(tag, "Code claimed with success");
                continueWithClaim(value);
            }

            @Override
            public void onGetRestaurantError(PaymentResult error) {
                CoreUtils.logDebug(tag, "Code claimed with error");
                callback.onProcessingError(new ApiException(error.getDetail(), error.getToken()));
            }
        };
        // A claim still pending is cancelled before the field is replaced, so cancel() only ever
        // tracks the newest request.
        if (pendingClaim != null) {
            pendingClaim.setCancel();
        }
        pendingClaim = CallbackProxy.create(listener,
                RestaurantService.RestaurantRequest.class);
        fetchRestaurant(id, null, true, pendingClaim);
    }

    @Override
    protected boolean matchesUrl(String url) {
        // Beyond the base restaurant check, accepts codes whose part after the prefix starts with
        // 00, 0. or 03, or is 5 to 13 characters long; e.g. a 5-character ABCDE matches, while a
        // 14-character code without one of those starts does not.
        return super.matchesUrl(url) && (url.startsWith("HTTP://QR.EXAMPLE/00") || url.startsWith("HTTP://QR.EXAMPLE/0.")
                    || url.startsWith("HTTP://QR.EXAMPLE/03")
                    || (url.startsWith("HTTP://QR.EXAMPLE/") && (url.substring(18).length() >= 5) &&
                    (url.substring(18).length() < 14)));
    }

    protected void continueWithClaim(Restaurant value) {
        CoreUtils.logDebug(tag, "Continuing with code claimed: " +
                value.getName());

        CheckoutScreen session = CoreManager.getInstance().getSession();
        session.getDelivery().setRestaurant(value);
        // The claim was local: the restaurant becomes the session's current one here.
        session.getDelivery().setCurrentRestaurant(value);

        initTableState(session);

        OrderType priorType = (OrderType) session.getCacheStore().get("selectedOrderType");
        // Falls back to the order type of the code's own table (named in the claim's answer), else
        // to UNDEFINED, when no order type was chosen earlier.
        Order2 own = value.getPendingTable();
        claimTable(priorType != null ? priorType : own != null ? own.getDiscount() : OrderType.UNDEFINED);
        
        // Reports processing as finished, not cancelled, right after the claim; because the
        // callback is then cleared, later finish reports do nothing.
        onFinishRequested(false);
    }

    protected void initTableState(final CheckoutScreen session) {
        TableManager table = session.getPayment();
        Order2 order = null;

        Restaurant restaurant = session.getPrimaryOrder();
        Long joinedTime = null;
        // Codes whose part after the prefix starts with 0. and is longer than five characters skip
        // the lookup, so order and joinedTime stay null and hasTable is false.
        if (!isDotPrefixedCode(restaurant.getCodeClaimed())) {
            Pair<Order2, Long> tableInfo = table.lookupTable(restaurant);
            order = tableInfo.first;
            joinedTime = tableInfo.second;
        }

        // Seated means the primary seat has a positive active quantity, the table has any seats,
        // or it is marked seated. hasTable also needs a join time under 86,400,000 ms old, so a
        // table joined 25 hours ago gives false.
        final boolean tableSeated = order != null ? (order.getPrimarySeat() != null && order
                .getPrimarySeat()
                .getActiveQuantity() > 0) || order.getSeats().size() > 0 || order.isSeated() : false;

        // a seated table only counts if it was joined within the last day
        boolean hasTable = tableSeated
                && joinedTime != null
                && (System.currentTimeMillis() - joinedTime) < (1000 * 60 * 60 * 24);

        // Replaces any earlier state. The methods that cast this field read it without a null
        // check.
        state = new TableState(order, joinedTime, hasTable);
        session.getCacheStore().put("tableInitializer", this);
    }

    @Override
    public Task<Boolean> confirmOrder(OrderType type) {
        final TableManager table = CoreManager.getInstance().getSession().getPayment();
        // Finishing is reported before any table work, so it reads as not cancelled even if setup
        // later fails.
        onFinishRequested(false);
        final TableState tableState = (TableState) state;
        // A table found by initTableState becomes current; if none was found, the current table is
        // left as it is.
        if (tableState.table != null) {
            table.setCurrentTable(tableState.table);
        }
        // A table's code seats the diner at that table, named in the claim's answer, as an
        // invitation does; other codes get a new table.
        final Order2 own = CoreManager.getInstance().getSession().getPrimaryOrder().getPendingTable();
        if (own != null) {
            table.setActiveTable(own);
            // onSuccess runs only if setupTopic succeeds; it then leaves the table, refreshes the
            // current table and passes the result on. A faulted or cancelled task skips this step
            // and carries its fault through.
            return setupTopic(own, true).onSuccess(new Continuation<Boolean, Boolean>() {
                @Override
                public Boolean then(Task<Boolean> task) {
                    leaveTable();
                    table.refreshCurrentTable(false);
                    return task.getResult();
                }
            });
        }
        return createTable(type, true);
    }

    @Override
    public Task<Boolean> proceed() {
        final TaskCompletionSource<Boolean> task = new TaskCompletionSource<>();

        final TableManager table = CoreManager.getInstance().getSession().getPayment();

        final TableState tableState = (TableState) state;
        final Order2 order = tableState.table;
        final boolean tableActive = tableState.isTableActive();

        // The state must hold a table, because its seats are read here.
        boolean hasGuests = order.getSeats().size() > 0;
        Runnable joinTable = new Runnable() {
            @Override
            public void run() {
                order.setDirty(true);
                table.persistTable(order);
                CoreManager.getInstance().getSession().getDelivery().refresh();
                // An active table (see isTableActive) is marked unpaid and its topic set up.
                // leaveTable runs only once that task succeeds.
                if (tableActive) {
                    order.setPaid(false);
                    setupTopic(order, true).continueWith(new Continuation<Boolean, Void>() {
                        @Override
                        public Void then(Task<Boolean> task) {
                            // Only a faulted task shows its error as a long toast, and only while
                            // an activity is attached; a cancelled task ends silently.
                            if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                                if (task.isFaulted() && getActivity() != null) {
                                    Toast.makeText(getActivity(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                order.setDirty(true);
                                leaveTable();
                            }
                            return null;
                        }
                    });
                } else {
                    // An inactive table is set up directly, and leaving and refreshing follow at
                    // once.
                    setupTable(null, order, true);
                    leaveTable();
                    table.refreshCurrentTable(false);
                }
            }
        };
        // With guests on the table, joining waits until populateUser reports a selected user;
        // otherwise it runs immediately.
        if (hasGuests) {
            populateUser(new SelectionListener() {
                @Override
                public void onSelected(UserInfo userInfo) {
                    joinTable.run();
                }
            });
        } else {
            joinTable.run();
        }

        // Completed with true at once, before a user is picked or setupTopic finishes, so callers
        // cannot wait on this task for the join.
        task.setResult(true);

        return task.getTask();
    }

    @Override
    public void finishProcessing(boolean cancel) {
        // Reports the end of processing as canceled whatever value is passed in.
        onFinishRequested(true);
    }

    @Override
    public boolean checkOrderType(OrderTypeHolder holder) {
        TableState state = (TableState) this.state;
        Restaurant restaurant = CoreManager.getInstance().getSession().getPrimaryOrder();
        boolean hasTableFlag = state.hasTableFlag;
        OrderMethodFlags[] methods = OrderMethodFlags.fromMask(restaurant.getCombinedFlags());
        // && binds tighter than ||, so this is hasTableFlag || (!isEnabledFor(restaurant) &&
        // methods.length > 0); e.g. no recent table, eligibility off and one method flag gives
        // true.
        return hasTableFlag || !Eligibility.isEnabledFor(restaurant) &&
                methods.length > 0;
    }

    @Override
    public Order2 getTable2() {
        TableState state = (TableState) this.state;
        // Returns the table only when initTableState found it seated and joined within the last
        // day.
        return state.hasTableFlag ? state.table : null;
    }

    public boolean hasTable() {
        // Unlike getTable2, this tolerates null state and needs only the seated mark, with no time
        // limit.
        return state != null && ((TableState) state).table != null && ((TableState) state).table
                .isSeated();
    }

    @Override
    public Address2 getLocation() {
        Address3 point = hasTable() ? ((TableState) state).table.getGeoPoint() : null;
        // Null when there is no seated table or the table has no geo point.
        return point != null ? new Address2(point, Address2.LocationType.NA) : null;
    }

    @Override
    protected Task<Boolean> markTableLoaded(final Order2 table) {
        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        CoreUtils.logDebug(tag, "Table topic updated, join table ...");
        // The task completes only after joinTable reports back. Success runs the base
        // markTableLoaded, flushes selection counts and finishes processing. Failure fails the
        // task with the result's token.
        joinTable(table, new TableManager.JoinedListener() {
            @Override
            public void onJoinedSuccess() {
                TableCodeHandler.super.markTableLoaded(table);
                CoreManager.getInstance().getSession().getPayment().flushSelectionCounts();
                onFinishRequested(false);
                taskSource.setResult(true);
            }

            @Override
            public void onJoinedError(PaymentResult result) {
                // The toast needs an attached activity; the task fails either way.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), result.getToken(), Toast.LENGTH_LONG).show();
                }
                taskSource.setError(new Exception(result.getToken()));
            }
        });
        return taskSource.getTask();
    }

    public static boolean isDotPrefixedCode(String code) {
        if (code != null && code.startsWith("HTTP://QR.EXAMPLE/")) {
            code = code.substring(18);
        }
        // Needs more than five characters after the prefix and a 0. start: 0.1234 gives true,
        // 0.123 gives false, and null gives false.
        return code != null && (code.length() > 5 && code.startsWith("0."));
    }

    @Override
    protected void onFinishRequested(boolean canceled) {
        if (callback != null) {
            callback.onProcessingFinished(canceled);
            // Clearing the callback makes the report one-shot, so later calls from confirmOrder,
            // markTableLoaded or finishProcessing do nothing.
            callback = null;
        }
    }

    /**
     * Snapshot from initTableState: the remembered table, when it was joined, and whether it
     * counts as a recent seated table. joinedFlag starts false.
     */
    class TableState implements SessionTag {
        private Order2 table;
        private Long joinTime;
        private boolean hasTableFlag;
        private boolean joinedFlag;

        public TableState(Order2 table, Long joinTime, boolean hasTableFlag) {
            this.table = table;
            this.joinTime = joinTime;
            this.hasTableFlag = hasTableFlag;
        }

        public boolean isTableActive() {
            // Needs cart tokens plus either a table with no join time or joinedFlag set. With
            // joinedFlag false, a table that has a recorded join time is not active.
            return CoreManager.getInstance().getSession().getCart().hasTokens() && ((table != null && joinTime == null) || joinedFlag);
        }
    }
}
