/*
 * Declares the table presenter's operations on Order2 tables: their diners, order lines, share
 * pointers and stored topics. It also declares the listener types that carry asynchronous results.
 * Most methods return nothing and report either through a listener parameter or through listeners
 * registered beforehand. awaitTable, createVirtualTable and setTableOwner return bolts Tasks
 * instead. TableUpdateListener instances are added with addTableListener and taken off again with
 * removeTableListener.
 */
package com.evleto.android.core.presenter;

import android.util.Pair;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.action.TableSession;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.payment.CartListener;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.payment.ResultCallback;
import com.evleto.android.core.utils.proxy.Cancelable;

public interface TableManager extends CartListener {

    /**
     * The outcome arrives through TableCreationListener: the created table on success, or a
     * PaymentResult on error.
     */
    void createTableAndJoin(OrderType type, TableCreationListener callback);

    /**
     * Loads the source table's operations until a round brings no new items, then reports the
     * table to the listener.
     */
    void subscribeTableUpdates(Order2 sourceTable, Order2 targetTable, UpdateTableListener callback);

    void addDiner(UserAccount diner, Order2 table);

    void syncDiner(UserAccount diner, Order2 table);

    /**
     * Reports through JoinedListener, whose success callback carries no table.
     */
    void joinTable(Order2 op, JoinedListener callback);

    /**
     * The diner leaves the table.
     */
    void removeDiner(Order2 table, UserAccount diner);

    void moveDiner(UserAccount newDiner, UserAccount oldDiner, Order2 table);

    void markTableAsGroup(Order2 inflateTable, Order2 virtualTable);

    void refreshCurrentTable(boolean markAsActive);

    /**
     * Requests the table's share pointer for the channel, address and coupon; the outcome is
     * reported through resultCallback.
     */
    void requestPointer(String code, Order2 table, String restaurantId, ShareChannel channel, Address3 address, Order3 coupon,
                  ResultCallback resultCallback);

    void addOperation(OrderLine line, Order2 table, UserAccount account);

    void removeOperation(OrderLine line, Order2 table, UserAccount account);

    void dropTable(Order2 table);

    void flushSelectionCounts();

    void resetTableTopic(Restaurant brand);

    void setCurrentTable(Order2 table);

    void setActiveTable(Order2 table);

    void persistTable(Order2 table);

    CartController getAreaProvider(Order2 table);

    void requestTable(GetTableListener l);

    void registerSelectionListener(SelectionCountListener l);

    void addTableListener(TableUpdateListener l);

    void removeTableListener(TableUpdateListener l);

    void sendOrderNote(Order2 table);

    Pair<Order2, Long> lookupTable(Restaurant brand);

    TableSession getTableInitializer();

    bolts.Task<Order2> awaitTable();

    void storeTableTopic(Restaurant brand, Order2 table, StoredTableCallback callback);

    void closeTable(Order2 table);

    /**
     * The token lets the caller cancel the pending creation.
     */
    bolts.Task<Order2> createVirtualTable(boolean groupOrder, OrderType orderType, bolts.CancellationToken cancellationToken);

    Order2 findTable(String merchantId, String locationId, String id);

    /**
     * Applies an operation's state to the table's stored topic.
     */
    void sendOperation(Operation oldOp, Order2 table);

    bolts.Task<Boolean> setTableOwner(Order2 table, Order3 coupon);

    void updateTableCode(String tableDetails, String oldDetails, Order2 table);

    void clearTables();

    void stopAutoUpdate();

    void removeAreaProvider(Order2 table);


    interface GetTableListener {

        void onGetTable(Order2 table);
    }

    interface SelectionCountListener {

        /**
         * Receives a count together with a flag for active selection; instances are registered
         * through registerSelectionListener.
         */
        void onSelectionCount(int count, boolean selectActive);
    }

    interface TableCreationListener {

        void onTableCreationSuccess(Order2 table);

        void onTableCreationError(PaymentResult result);
    }

    interface UpdateTableListener {

        void onUpdateTableSuccess(Order2 table);

        void onUpdateTableError(PaymentResult result);

    }

    interface JoinedListener {

        void onJoinedSuccess();

        void onJoinedError(PaymentResult result);
    }

    interface TableUpdateListener {

        void onTableUpdate(Order2 table);
    }

    /**
     * Combines the update results with Cancelable, so one object can both receive the outcome and
     * be cancelled.
     */
    interface TableUpdateCallbacks extends UpdateTableListener, Cancelable {

    }

    /**
     * Callback for storeTableTopic; a failure carries the ApiException.
     */
    interface StoredTableCallback {

        void onStoredTableTopicSuccess();

        void onStoredTableTopicError(ApiException error);
    }
}
