/*
 * Keeps the host screen's current virtual table and carries out the table's actions. It stores and
 * edits tables through a VirtualTableDao. It sends table commands (join, group, coupon, remove
 * diner, activity) through the host, and it calls the server through the host's RequestManager to
 * create tables, fetch pointer codes and link table topics to the user. Many DAO writes are
 * wrapped in a Runnable and posted to getHost().getLocation(); every public caller asks for that
 * posted path. Callers that need the table before one is set are queued and then drained once by
 * setCurrentTable or flushSelectionCounts. setCurrentTable also drops the cached CartControllers
 * and replaces the scheduled auto-update task, which notifies the table listeners.
 */
package com.evleto.android.core.presenter;

import android.text.TextUtils;
import android.util.Pair;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.action.TableCodeHandler;
import com.evleto.android.core.action.TableSession;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.adapters.PointerCodeParser;
import com.evleto.android.core.adapters.TableParser;
import com.evleto.android.core.command.AddCoupon;
import com.evleto.android.core.command.GroupTable;
import com.evleto.android.core.command.JoinTable;
import com.evleto.android.core.command.NameFilter;
import com.evleto.android.core.command.NegatedFilter;
import com.evleto.android.core.command.RemovePayment;
import com.evleto.android.core.command.TableActivity;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.command.UpdateDiner;
import com.evleto.android.core.format.AbstractRequestHandler;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Course;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserAddress;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.payment.ResultCallback;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.VirtualTableDao;
import com.evleto.android.core.utils.CodeUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.StringCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Table controller handles all the CRUD activity related to the Table model such as creating a Virtual Table, closing it, join a table
 * or add a diner ect.
 *
 */
public class TableController extends AbstractSignalSource implements TableManager {

    /** Storage interface for table information*/
    private VirtualTableDao tableService;

    /** All the listeners which will notify on selection update */
    private List<SelectionCountListener> selectionCallbacks;


    /**
     * Private table update callbacks, will be notified every time the current table receives new operations.
     */
    private List<TableUpdateListener> tableListeners;

    /** The task schedule used by the auto-update functionality */
    private TaskSchedule autoUpdater;

    /** Private map of all the CartController instances associated with every virtual table*/
    private Map<Order2, CartController> areaProviders;

    /** List of callbacks which will be invoked as soon as the host sets a current table*/
    private List<GetTableListener> pendingTableCallbacks;

    /**
     * Tag passed to every CoreUtils.logDebug call in this class.
     */
    private static final String logTag = "as";

    /**
     * Initialize new TableController instance.
     * @param host The activity host which created this controller
     */
    public TableController(CheckoutScreen host) {
        super(host);

        // The DAO is opened once, here, over the cache database and released in onStop; no other
        // method replaces it. The listener lists and pendingTableCallbacks stay null until first
        // use.
        tableService = new VirtualTableDao(ApplicationStorage.getInstance().getCacheDb());
        // A HashMap keyed by Order2, so lookups depend on Order2's equals and hashCode;
        // setCurrentTable empties it on every table change.
        areaProviders = new HashMap<>();
    }

    /**
     * No start-up work is needed; the DAO already exists from the constructor.
     */
    @Override
    public void onStart() {

    }

    /** Releases the table storage. */
    @Override
    public void onStop() {
        // Guards the release call so a DAO that was never created causes no NullPointerException.
        if(tableService != null) {
            tableService.release();
        }
    }

    @Override
    public Pair<Order2, Long> lookupTable(Restaurant restaurant) {
        // A synchronous DAO read on the caller's thread, unlike the posted writes further down.
        return tableService.findLatestTable(restaurant);
    }


    @Override
    public void refreshCurrentTable(boolean markAsActive) {
        // Nothing happens when the host has no current table.
        Order2 table = getHost().getPaymentMethod();
        if (table != null) {
            // true saves the table synchronously with saveTable, and only when a restaurant is
            // set; false takes the posted syncTable path through persistTable.
            if (markAsActive) {
                Restaurant restaurant = getHost().getPrimaryOrder();
                if(restaurant != null) {
                    tableService.saveTable(table, restaurant);
                }
            } else {
                persistTable(table);
            }
        }
    }

    @Override
    public void persistTable(final Order2 table) {
        persistTableTask(table, true);
    }

    /**
     * Pattern shared by the private *Task helpers: async true posts the Runnable to the host's
     * getLocation() object, and false runs it inline. The restaurant is read when the Runnable
     * runs, not when it is posted, and the sync is skipped if no restaurant is set at that moment.
     */
    private void persistTableTask(final Order2 table, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Restaurant restaurant = getHost().getPrimaryOrder();
                if(restaurant != null) {
                    tableService.syncTable(table, restaurant);
                }
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void dropTable(Order2 table) {
        dropTableTask(table, true);
    }

    /**
     * Posts or runs dismissTable for the given table, following the async flag like the other
     * helpers.
     */
    private void dropTableTask(final Order2 table, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tableService.dismissTable(table);
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void addDiner(final UserAccount diner, final Order2 table) {
        addDinerTask(diner, table, true);
    }

    /**
     * Takes exactly the addDiner path: a posted DAO addDiner write.
     */
    @Override
    public void syncDiner(UserAccount diner, Order2 table) {
        addDiner(diner, table);
    }

    /**
     * Posts or runs the DAO addDiner write for this diner and table.
     */
    private void addDinerTask(final UserAccount diner, final Order2 table, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tableService.addDiner(diner, table);
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void moveDiner(final UserAccount oldDiner,final UserAccount replacement, final Order2 table) {
        moveDinerTask(oldDiner, replacement, table, true);
    }


    /**
     * Posts or runs replaceDiner, which swaps oldDiner for replacement in the stored table.
     */
    private void moveDinerTask(final UserAccount oldDiner,final UserAccount replacement, final Order2 table, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tableService.replaceDiner(oldDiner, replacement, table);
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Acts as a compare-and-set on the table comment. With comment "A", oldDetails "A" and
     * tableDetails "B", the comment becomes "B" and the DAO is updated synchronously; with
     * oldDetails "X" nothing changes. oldDetails must not be null.
     */
    @Override
    public void updateTableCode(String tableDetails, String oldDetails, Order2 table) {
        if(oldDetails.equals(table.getComment())) {
            table.setComment(tableDetails);
            tableService.updateTableDetails(table);
        }
    }

    @Override
    public void removeOperation(final OrderLine operation, final Order2 table, final UserAccount diner) {
        removeOperationTask(operation, table, diner, true);
    }


    /**
     * Posts or runs the DAO removal of this diner's selection line.
     */
    private void removeOperationTask(final OrderLine operation, final Order2 table, final UserAccount diner, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tableService.removeDinerSelection(operation, table, diner);
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void addOperation(OrderLine operation, Order2 table, UserAccount diner) {
        addOperationTask(operation, table, diner, true);
    }

    /**
     * Posts or runs the DAO write that adds the line to the diner's selections.
     */
    private void addOperationTask(final OrderLine operation, final Order2 table, final UserAccount diner, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tableService.addDinerSelection(operation, table, diner);
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void closeTable(Order2 table) {
        closeTableTask(table, true);
    }

    /**
     * Posts or runs updateCheckout, the DAO write used to close the table.
     */
    private void closeTableTask(final Order2 table, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tableService.updateCheckout(table);
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void sendOperation(Operation operation, Order2 table) {
        sendOperationTask(operation, table, true);
    }

    /**
     * Posts or runs updateTableTopic with the given operation.
     */
    private void sendOperationTask(final Operation operation, final Order2 table, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tableService.updateTableTopic(operation, table);
            }
        };

        if(async) {
            getHost().getLocation().post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Marks virtualTable as seated and copies its note into inflateTable, then fires
     * TABLE_MARK_GROUP. It sends a GroupTable command with param grp=true for inflateTable's main
     * item. The DAO write comes last and runs synchronously, so the stored details already include
     * the copied note.
     */
    @Override
    public void markTableAsGroup(Order2 inflateTable, Order2 virtualTable) {
        virtualTable.setSeated(true);
        inflateTable.setNote(virtualTable.getNote());
        getHost().getConfig().fire(EventType.TABLE_MARK_GROUP);

        CoreUtils.logDebug(logTag, "Mark table as group order ...");
        Properties params = new Properties();
        params.setProperty("grp", String.valueOf(true));
        GroupTable groupOrder = new GroupTable();
        groupOrder.setParams(params);
        groupOrder.setPayload(inflateTable.getMainItem());
        getHost().execute(groupOrder);

        tableService.updateTableDetails(inflateTable);
    }

    /**
     * With a current table, the callback is answered at once and never stored, and it gets no
     * answer when the table has no primary seat. Without a table, a non-null callback is queued
     * until flushSelectionCounts.
     */
    @Override
    public void registerSelectionListener(SelectionCountListener callback) {
        Order2 table = getHost().getPaymentMethod();
        if(table != null) {
            UserAccount diner = table.getPrimarySeat();
            if(diner != null) {
                callback.onSelectionCount(diner.getActiveQuantity(), diner.isCacheValid());
            }
        } else {
            if(selectionCallbacks == null) {
                selectionCallbacks = new ArrayList<>();
            }

            if(callback != null) {
                selectionCallbacks.add(callback);
            }
        }
    }

    /**
     * Does nothing until the host has a table. Each queued callback is called exactly once, and
     * the list is then dropped, so later registrations start a new queue.
     */
    @Override
    public void flushSelectionCounts() {
        Order2 table = getHost().getPaymentMethod();
        if(table != null) {
            int count = 0;
            boolean currentUserLabel = false;
            // A table that is not dirty reports count 0 and false. A dirty table must have a
            // primary seat, because its quantity and cache flag are read without a null check.
            if(table.isDirty()) {
                UserAccount diner = table.getPrimarySeat();
                count = diner.getActiveQuantity();
                currentUserLabel = diner.isCacheValid();
            }

            if(selectionCallbacks != null) {
                for(SelectionCountListener callback : selectionCallbacks) {
                    callback.onSelectionCount(count, currentUserLabel);
                }

                selectionCallbacks.clear();
                selectionCallbacks = null;
            }
        }
    }

    /**
     * Chooses between two paths. If the table is not yet dirty, or isSameDiner reports that the
     * seat still matches the logged-in user, a JoinTable command runs asynchronously. Otherwise
     * the seat has just been overwritten with the user's details, and an UpdateDiner command is
     * sent synchronously, with success reported at once. isSameDiner runs only for dirty tables,
     * because of the short-circuit.
     */
    @Override
    public void joinTable(final Order2 table, final JoinedListener listener) {
        final UserAccount diner = table.getPrimarySeat();
        UserInfo user = getHost().getCart();
        if(!table.isDirty() || isSameDiner(diner, user)) {
            final JoinTable command = new JoinTable();
            command.setDiner(diner);
            command.setPayload(table.getMainItem());
            getHost().executeAsync(command).continueWith(new Continuation<Boolean, Void>() {
                @Override
                public Void then(Task<Boolean> task) {
                    // Only a clean completion marks the table dirty, which sends the next
                    // joinTable call for this table down the isSameDiner check. A faulted task
                    // reports its error, and a cancelled task reports nothing.
                    if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                        table.setDirty(true);
                        CoreUtils.logDebug(logTag, "You have joined the table successfully");
                        listener.onJoinedSuccess();
                    } else if(task.isFaulted()) {
                        listener.onJoinedError(new PaymentResult(task.getError().getMessage()));
                    }
                    return null;
                }
            });
        } else {
            UpdateDiner updateDiner = new UpdateDiner();
            updateDiner.setDiner(diner);
            updateDiner.setPayload(table.getMainItem());
            getHost().execute(updateDiner);

            CoreUtils.logDebug(logTag, "You have updated the diner settings.");
            listener.onJoinedSuccess();
        }
    }

    /**
     * Returns true when either side is null. Otherwise it compares code with code, description
     * with description, nickname with avatarId, and displayName with id, and a null user field
     * counts as a mismatch. On any mismatch it also rewrites the account from the user. Example:
     * same code and description, user nickname null → false, and the account takes the user's
     * displayName, code, description and nickname. user.getCode() must not be null.
     */
    private boolean isSameDiner(UserAccount account, UserInfo user) {
        boolean result = true;
        if(user != null && account != null) {
            result = user.getCode().equals(account.getCode());
            if(result && (user.getDescription() == null || !user.getDescription().equals(account.getDescription()))) {
                result = false;
            }

            if(result && (user.getNickname() == null || !user.getNickname().equals(account.getAvatarId()))) {
                result = false;
            }

            if(result && (user.getDisplayName() == null || !user.getDisplayName().equals(account.getId()))) {
                result = false;
            }

            if(!result) {
                account.setId(user.getDisplayName());
                account.setFirstName(user.getCode());
                account.setLastName(user.getDescription());
                account.setAvatarId(user.getNickname());
            }
        }
        return result;
    }


    /**
     * Stop the auto-update schedule of the current table.
     */
    @Override
    public void stopAutoUpdate() {
        // Cancels and clears the field, so a second call does nothing and setCurrentTable does not
        // cancel it again.
        if(autoUpdater != null) {
            getHost().cancelSchedule(autoUpdater);
            autoUpdater = null;
        }
    }


    @Override
    public CartController getAreaProvider(final Order2 table) {
        // Creates at most one CartController per table. The handler reads the table's seats and
        // the host's primary order each time it is asked, not when it is created.
        if(!areaProviders.containsKey(table)) {
            areaProviders.put(table, new CartController(new AbstractRequestHandler(){
                private DeliveryZone zone;
                @Override
                public List<UserAccount> getUsers() {
                    return table.getAllSeats();
                }

                @Override
                public Restaurant getLocation() {
                    return getHost().getPrimaryOrder();
                }

                @Override
                public Order2 getMenu() {
                    return table;
                }

                @Override
                public String getName() {
                    // zone is reset and read right after requestSignal returns, so the name is
                    // non-null only if the listener has already been called by then; otherwise
                    // null is returned.
                    zone = null;
                    getHost().getConfig().requestSignal(EventType.ACTIVITY_DELIVERY_AREA_PROVIDER, new SignalBus.SignalListener() {
                        @Override
                        public void onSignalTriggered(EventType evt, Object... data) {
                            if (evt == EventType.ACTIVITY_DELIVERY_AREA_PROVIDER) {
                                zone = (DeliveryZone) data[0];
                            }
                        }
                    });
                    return zone != null ? zone.getName() : null;
                }

            }, true));
        }

        return areaProviders.get(table);
    }

    /**
     * Clears the cached result but leaves the controller in the map; only setCurrentTable removes
     * entries.
     */
    @Override
    public void removeAreaProvider(Order2 table) {
        if(areaProviders.containsKey(table)) {
            areaProviders.get(table).clearResult();
        }
    }

    @Override
    public void setActiveTable(Order2 table) {
        setCurrentTable(table);
    }

    /**
     * Returns silently when the host has no primary order. The steps run in order: cached
     * providers are dropped, the paid flag is set when CodeUtils.isHipdinCode rejects the claimed
     * code, an UNDEFINED type becomes DELIVERY, the table is stored on the primary order, queued
     * getters are served, and then the auto-update task is replaced.
     */
    @Override
    public void setCurrentTable(final Order2 table) {
        if(getHost().getPrimaryOrder() == null) {
            return;
        }

        CoreUtils.logDebug(logTag, "setCurrentTable");

        //Remove all old area providers, they are created again on demand for the new table
        areaProviders.clear();

        if(!CodeUtils.isHipdinCode(getHost().getPrimaryOrder().getCodeClaimed())) {
            table.setPaid(true);
        }

        if(table.getDiscount() == OrderType.UNDEFINED) {
            table.setDiscount(OrderType.DELIVERY);
        }

        getHost().getPrimaryOrder().setCurrentTable(table);
        // notifyTableCallbacks reads the table back from getHost().getPaymentMethod(), not from
        // this parameter.
        notifyTableCallbacks();

        //Setup table listeners and auto-updaters
        if(autoUpdater != null) {
            // The previous task is cancelled first, so only one auto-update schedule is ever kept
            // in this field.
            getHost().cancelSchedule(autoUpdater);
            autoUpdater = null;
        }

        final OperationWriter writer = new OperationWriter() {
            @Override
            public void onComplete(Collection<Operation> operations, List<Record> errors) {
                // Listeners, counters and the cart refresh are triggered only when the second list
                // passed to onComplete is non-empty; the success log runs in both cases.
                if(errors.size() > 0) {
                    CoreUtils.logDebug(logTag, "Table has received new operations: " + table.getLabel());
                    notifyTableListeners(table);
                }
                CoreUtils.logDebug(logTag, "Table auto updated with success: " + table.getLabel());
            }

            @Override
            public void onFailure(Collection<Operation> operations) {
                CoreUtils.logDebug(logTag, "Could not performed auto update on current table: " + table.getLabel());
            }
        };

        autoUpdater = new TaskSchedule(new Executable() {
            @Override
            public void execute() {
                // Items are read on each run, so items added to the table later are picked up. The
                // main item is included only when it has a transaction id. With no items, only the
                // main item is loaded, through addItemWithOptions. With neither, the run does
                // nothing. Both loads skip operations named "Table.activity".
                if(table.getItems() != null && table.getItems().size() > 0) {
                    //Load all the new items associated with the table
                    List<Operation> operations = new ArrayList<>();
                    if(table.getMainItem() != null && table.getMainItem().getTransactionId() != null) {
                        operations.add(table.getMainItem());
                    }
                    operations.addAll(table.getItems());
                    getHost().loadOperations(operations, writer, new NegatedFilter(new NameFilter("Table.activity")));
                } else if(table.getMainItem() != null && table.getMainItem().getTransactionId() != null) {
                    getHost().addItemWithOptions(table.getMainItem(), writer, new NegatedFilter(new NameFilter("Table.activity")));
                }
            }
        }, true);
        getHost().schedule(autoUpdater);
    }

    @Override
    public void addTableListener(TableUpdateListener listener) {
        // The list is created on first use and null is ignored. Duplicates are kept, so a listener
        // added twice is called twice.
        if(tableListeners == null) {
            tableListeners = new ArrayList<>();
        }

        if(listener != null) {
            tableListeners.add(listener);
        }
    }

    @Override
    public void removeTableListener(TableUpdateListener listener) {
        // Removes one occurrence per call.
        if(tableListeners != null && listener != null) {
            tableListeners.remove(listener);
        }
    }

    private void notifyTableListeners(Order2 table) {
        // Without a primary order no one is notified. With one, the counters are incremented and
        // CART_REFRESH is fired even when no listener is registered.
        if(getHost().getPrimaryOrder() != null) {
            if(tableListeners != null) {
                for(TableUpdateListener listener : tableListeners) {
                    listener.onTableUpdate(table);
                }
            }

            getHost().getConfig().incrementCounters(EventType.SELECTION_NEW_DINER);
            getHost().getConfig().incrementCounters(EventType.AVATAR_CHANGED);
            // An open cart shows the other diners' new lines.
            getHost().getConfig().fire(EventType.CART_REFRESH);
        }
    }

    @Override
    public void storeTableTopic(Restaurant restaurant, Order2 table, final StoredTableCallback tableCallbacks) {
        // With no table or main item it returns without calling either callback. restaurant must
        // not be null.
        if (table == null || table.getMainItem() == null) {
            return;
        }

        getHost().getCart();
        RequestManager requestManager = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Rest", "storeTableTopic");
        request.addParam("rId", restaurant.getRestaurantId());
        request.addParam("lId", restaurant.getId());
        request.addParam("tId", table.getMainItem().getTransactionId());
        // The order type is sent as its numeric value, and the response is parsed by
        // BooleanAdapter.
        request.addParam("orderType", String.valueOf(table.getDiscount().getValue()));
        requestManager.enqueue(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                CoreUtils.logDebug(logTag, "Associate table topic with logged in user with success");
                tableCallbacks.onStoredTableTopicSuccess();
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(logTag, "Error associating table topic with logged in user: " + response.getError().getMessage());
                tableCallbacks.onStoredTableTopicError(response.getError());
            }
        }, new BooleanAdapter(), getHost().getAccountCallback());
    }

    @Override
    public void resetTableTopic(Restaurant restaurant) {
        UserInfo user = getHost().getCart();
        // Only a logged-in user with tokens and a known restaurant triggers the request, and its
        // outcome is only logged.
        if(restaurant != null && user != null && user.hasTokens()) {
            RequestManager requestManager = getHost().getAuthState();
            ServerRequest request = new ServerRequest("User", "resetTable");
            request.addParam("rId", restaurant.getRestaurantId());
            request.addParam("lId", restaurant.getId());
            requestManager.enqueue(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(logTag, "Reset table topic with logged in user with success");
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(logTag, "Error reseting table topic with logged in user: " + response.getError().getMessage());
                }
            }, new BooleanAdapter(), getHost().getAccountCallback());
        }
    }

    @Override
    public Task<Order2> createVirtualTable(final boolean active, final OrderType discount, final CancellationToken token) {
        // Bridges the callback-based RequestManager into a Bolts Task. The host must have a
        // primary order and totals, because both are read here without checks.
        final TaskCompletionSource<Order2> task = new TaskCompletionSource<>();
        final String restaurantCode = getHost().getPrimaryOrder().getCodeClaimed();
        final Address3 address = getHost().getTotals().getSelectedAddress();

        RequestManager requestManager = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Rest", "createVirtualTable");
        request.addParam("code", restaurantCode);
        // active is sent as forceClose. The name is always sent empty.
        request.addParam("forceClose", String.valueOf(active));
        request.addParam("name", "");
        request.addParam("orderType", String.valueOf(discount.getValue()));

        //Add location params
        addLocationParams(request, address);

        //Ask the server to associate the table with the logged in user
        UserInfo user = getHost().getCart();
        if (user != null && user.hasTokens()) {
            request.addParam("associate", "true");
        }

        requestManager.enqueue(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                // Cancellation is checked only when the response arrives. The request is always
                // sent, and a cancelled token turns even a successful reply into a cancelled Task.
                if (!token.isCancellationRequested()) {
                    Order2 table = (Order2) response.getData();
                    Course program = null;
                    if (program != null) {
                        table.setCourse(program);
                    }

                    // The address was captured when the request was built, so a later change of
                    // the selected address does not affect this table.
                    if(address != null) {
                        table.setLatitude(address.getLatitude());
                        table.setLongitude(address.getLongitude());
                    }

                    // A new table starts with closedAt equal to its creation time, and its type is
                    // the one that was requested.
                    table.setClosedAt(new Date(table.getCreatedAtMillis()));
                    table.setDiscount(discount);
                    task.setResult(table);
                } else {
                    task.setCancelled();
                }
            }

            @Override
            public void onError(Response response) {
                task.setError(new Exception(response.getError().getMessage()));
            }
        }, new TableParser(), getHost().getAccountCallback());
        return task.getTask();
    }

    @Override
    public void requestTable(GetTableListener callback) {
        // Served at once when a table exists. Otherwise the callback waits in
        // pendingTableCallbacks until setCurrentTable calls notifyTableCallbacks.
        CoreUtils.logDebug(logTag, "getTable: " + getHost().getPaymentMethod());
        final Order2 table = getHost().getPaymentMethod();
        if(table != null) {
            callback.onGetTable(table);
        } else {
            if(pendingTableCallbacks == null) {
                pendingTableCallbacks = new ArrayList<>();
            }
            pendingTableCallbacks.add(callback);
        }
    }

    @Override
    public Task<Order2> awaitTable() {
        // A Task version of requestTable using the same queue. If the queue is drained while the
        // host still has no table, the Task never completes.
        final TaskCompletionSource<Order2> task = new TaskCompletionSource<>();
        final Order2 table = getHost().getPaymentMethod();
        if(table != null) {
            task.setResult(table);
        } else {
            if(pendingTableCallbacks == null) {
                pendingTableCallbacks = new ArrayList<>();
            }
            pendingTableCallbacks.add(new GetTableListener() {
                @Override
                public void onGetTable(Order2 table) {
                    task.setResult(table);
                }
            });
        }
        return task.getTask();
    }

    private void notifyTableCallbacks() {
        CoreUtils.logDebug(logTag, "fireGetTableCallbacks");
        // Each queued callback runs at most once. The queue is dropped even when there is no table
        // to give out, and those callbacks are then discarded.
        if(pendingTableCallbacks != null) {
            Order2 table = getHost().getPaymentMethod();
            if (table != null) {
                for (GetTableListener callback : pendingTableCallbacks) {
                    callback.onGetTable(table);
                }
            }
            pendingTableCallbacks.clear();
            pendingTableCallbacks = null;
        }
    }

    @Override
    public void subscribeTableUpdates(final Order2 sourceTable, final Order2 targetTable, final UpdateTableListener listener) {
        // The writer starts from the source table's item count at subscription time and moves that
        // baseline forward as new items are loaded.
        final int itemCount = sourceTable.getItemCount();
        final OperationWriter writer = new OperationWriter() {
            private int knownItemCount = itemCount;

            @Override
            public void onComplete(Collection<Operation> updated, List<Record> failed) {
                // Every updated operation must be a TableRequest, otherwise the cast throws. Any
                // operation whose table is neither sourceTable nor targetTable (compared by
                // reference) makes this pass ignore the whole batch. updated must hold at least
                // one operation, because the first element is taken below.
                boolean found = true;
                for(Operation operation : updated) {
                    TableRequest request = (TableRequest) operation;
                    if(request.getTable() != sourceTable && request.getTable() != targetTable) {
                        found = false;
                        break;
                    }
                }
                if(found) {
                    Order2 table = ((TableRequest)updated.iterator().next()).getTable();
                    // Loads only the new tail. Example: known 3, table now 5 → items 3 and 4 are
                    // loaded and known becomes 5; the next completion with 5 items reports
                    // success. The baseline is updated before loading because this same writer
                    // receives the next completion.
                    if(table.getItemCount() > knownItemCount) {
                        //Load only the items added since the last update
                        List<Operation> operations = new ArrayList<>();
                        for(int i = knownItemCount; i<table.getItemCount(); i++) {
                            operations.add(table.getItems().get(i));
                        }
                        knownItemCount = table.getItemCount();

                        getHost().loadOperations(operations, this);
                    } else {
                        listener.onUpdateTableSuccess(table);
                    }
                }
            }

            @Override
            public void onFailure(Collection<Operation> operations) {
                listener.onUpdateTableError(new PaymentResult("Can't update table topic!"));
            }
        };
        // Starts the chain by adding the source table's main item with this writer.
        getHost().addItem(sourceTable.getMainItem(), writer);
    }

    @Override
    public void sendOrderNote(Order2 table) {
        // Sends a TableActivity command for the main item with the primary seat, synchronously
        // through the host.
        TableRequest request = table.getMainItem();

        TableActivity command = new TableActivity();
        command.setPayload(request);
        command.setTable(table.getPrimarySeat());
        getHost().execute(command);
    }

    @Override
    public Order2 findTable(String id, String clientId, String topic) {
        // A synchronous DAO lookup by the three keys.
        return tableService.findTableByKey(id, clientId, topic);
    }

    @Override
    public void clearTables() {
        // Deletes every stored virtual table synchronously.
        tableService.clearVirtualTables();
    }

    @Override
    public void createTableAndJoin(final OrderType discount, final TableCreationListener listener) {
        // The diner is built from the current cart user before creation. The cancellation token
        // comes from a source that is never cancelled, so the Task only succeeds or fails from
        // here.
        final UserAccount diner = new UserAccount(getHost().getCart());
        CoreUtils.logDebug(logTag, "Create new table and join to it ...");
        Task<Order2> task = createVirtualTable(true, discount, new CancellationTokenSource().getToken());
        task.continueWith(new Continuation<Order2, Void>() {
            @Override
            public Void then(Task<Order2> task) {
                if(task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {

                    final Order2 table = task.getResult();
                    // Resetting dirty to false makes joinTable send a JoinTable command rather
                    // than UpdateDiner. The table is made current before the join, which also
                    // serves queued getters and starts the auto-update.
                    diner.setCurrentUser(true);
                    table.setPrimarySeat(diner);
                    table.setDirty(false);

                    setCurrentTable(table);
                    joinTable(table, new JoinedListener() {
                        @Override
                        public void onJoinedSuccess() {
                            listener.onTableCreationSuccess(table);
                        }

                        @Override
                        public void onJoinedError(PaymentResult paymentResult) {
                            listener.onTableCreationError(paymentResult);
                        }
                    });
                } else {
                    // A cancelled task has no error, so it reports an empty message.
                    listener.onTableCreationError(new PaymentResult(task.getError() != null ? task.getError().getMessage() : ""));
                }
                return null;
            }
        });

    }


    @Override
    public void removeDiner(Order2 table, UserAccount diner) {
        // Sends a RemovePayment command synchronously for the diner on the table's main item.
        RemovePayment command = new RemovePayment();
        command.setDiner(diner);
        command.setPayload(table.getMainItem());
        getHost().execute(command);
    }

    @Override
    public Task<Boolean> setTableOwner(final Order2 table, Order3 coupon) {
        // Sends an AddCoupon command for the main item and primary seat, and returns the host's
        // async Task so the caller sees the outcome.
        AddCoupon command = new AddCoupon();
        command.setPayload(table.getMainItem());
        command.setDiner(table.getPrimarySeat());
        command.setCoupon(coupon);
        return getHost().executeAsync(command);
    }

    @Override
    public void requestPointer(String code, final Order2 table, String restaurantId, ShareChannel channel, Address3 address,  final Order3 coupon, final ResultCallback callback) {
        // A non-empty note is treated as the cached pointer and decoded without calling the
        // server, and code, address and coupon are ignored. A successful request stores the raw
        // value as the note, so later calls hit this branch.
        if(!TextUtils.isEmpty(table.getNote())) {
            callback.onSuccess(StringCodec.decode(table.getNote()));
        } else {
            RequestManager requestManager = getHost().getAuthState();
            UserInfo userInfo = getHost().getCart();
            ServerRequest request = new ServerRequest("Rest", "getPointer");
            request.addParam("mainCode", code);
            request.addParam("tableId", table.getLabel());
            request.addParam("tableTimestamp", table.getCreatedAtText());
            request.addParam("tTopicId", table.getMainItem().getTransactionId());
            // The server path needs a cart user; missing name parts are sent as empty strings,
            // while the id is sent as it is.
            request.addParam("id", userInfo.getDisplayName());
            request.addParam("firstName", userInfo.getCode() != null ? userInfo.getCode() : "");
            request.addParam("lastName", userInfo.getDescription() != null ? userInfo.getDescription() : "");
            request.addParam("avatarId", userInfo.getNickname() != null ? userInfo.getNickname() : "");
            request.addParam("requirePayment", String.valueOf(table.isRequireCardPayments()));
            request.addParam("organizerIsTreating", String.valueOf(table.isOrganizerTreating()));
            request.addParam("orderType", String.valueOf(table.getDiscount().getValue()));
            request.addParam("locationId", restaurantId);

            if (coupon != null) {
                request.addParam("couponCode", coupon.getId());
            }
            if (address != null) {
                // Coordinates are sent unless both are exactly zero. For example, (0, 12.5) is
                // still sent.
                if(address.getLatitude() != 0 || address.getLongitude() !=0) {
                    request.addParam("lat", String.valueOf(address.getLatitude()));
                    request.addParam("lng", String.valueOf(address.getLongitude()));
                }
                if (!TextUtils.isEmpty(address.getState())) {
                    request.addParam("city", address.getState());
                }
                if (!TextUtils.isEmpty(address.getStreet())) {
                    request.addParam("street", address.getStreet());
                }
                if (!TextUtils.isEmpty(address.getCity())) {
                    request.addParam("streetNo", address.getCity());
                }
            }

            requestManager.enqueue(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    final String value = (String) response.getData();
                    // The note keeps the undecoded value, and the coupon is applied to the table
                    // before the caller receives the decoded value.
                    table.setNote(value);
                    if(coupon != null) {
                        getHost().getPromotions().applyPayment(coupon, table);
                    }
                    callback.onSuccess(StringCodec.decode(value));
                }

                @Override
                public void onError(Response response) {
                    callback.onError(new PaymentResult(response.getError().getMessage()));
                }
            }, new PointerCodeParser(), getHost().getAccountCallback());
        }
    }

    @Override
    public TableSession getTableInitializer() {
        // Fetches the "tableInitializer" entry from the session registry and casts it; an entry of
        // another type throws ClassCastException.
        return (TableSession)CoreManager.getInstance().getSession().getRegistry().get("tableInitializer");
    }

    /**
     * A null address adds nothing. The lat/lng pair is skipped only when both are zero, and each
     * text field is added only when non-empty: state is sent as "city", street as "street", and
     * city as "streetNo".
     */
    private void addLocationParams(ServerRequest request, Address3 address) {
        if (address != null) {
            if(address.getLatitude() != 0 || address.getLongitude() !=0) {
                request.addParam("lat", String.valueOf(address.getLatitude()));
                request.addParam("lng", String.valueOf(address.getLongitude()));
            }
            if (!TextUtils.isEmpty(address.getState())) {
                request.addParam("city", address.getState());
            }
            if (!TextUtils.isEmpty(address.getStreet())) {
                request.addParam("street", address.getStreet());
            }
            if (!TextUtils.isEmpty(address.getCity())) {
                request.addParam("streetNo", address.getCity());
            }
        }
    }
}
