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

/**
 * Manages table lifecycles: creation, joining and leaving, selections, checkout and local storage
 * of tables.
 */
public interface TableManager extends CartListener {

    void createTable(OrderType type, TableCreationListener callback);

    /**
     * Takes both the new and the previous table state, so the update can be made against the old
     * version.
     */
    void updateTable(Order2 op, Order2 old, UpdateTableListener callback);

    void joinTable(Order2 op, UserAccount joiner);

    void joinTable(Order2 op, JoinedListener callback);

    /**
     * The account leaves its table, and the remaining state is merged into mergeOp.
     */
    void leaveTable(UserAccount account, Order2 mergeOp);

    void moveUser(UserAccount account, UserAccount other, Order2 targetTable);

    void replaceTable(Order2 incoming, Order2 current);

    void setBusy(boolean state);

    /**
     * Checkout takes the order together with the share channel, delivery address and migration
     * history; the outcome is reported through resultCallback.
     */
    void checkout(String brand, Order2 order, String userName, ShareChannel tag, Address3 address, Order3 migration,
                  ResultCallback resultCallback);

    void addSelection(OrderLine line, Order2 table, UserAccount account);

    void removeSelection(OrderLine line, Order2 table, UserAccount account);

    void saveTable(Order2 table);

    void refresh();

    void loadTables(Restaurant brand);

    void setCurrentTable(Order2 table);

    CartController getCart(Order2 account);

    void addGetTableListener(GetTableListener l);

    void addSelectionCountListener(SelectionCountListener l);

    void addTableUpdateListener(TableUpdateListener l);

    void removeTableUpdateListener(TableUpdateListener l);

    void selectTable(Order2 table);

    /**
     * Returns the table found for the brand paired with a Long value.
     */
    Pair<Order2, Long> findTable(Restaurant brand);

    TableSession getSession();

    bolts.Task<Order2> loadTable();

    void storeTable(Restaurant brand, Order2 table, StoredTableCallback callback);

    void closeTable(Order2 table);

    /**
     * The cancellation token lets the caller abandon the creation while it is pending.
     */
    bolts.Task<Order2> createTable(boolean groupOrder, OrderType orderType, bolts.CancellationToken cancellationToken);

    Order2 findTable(String merchantId, String locationId, String id);

    /**
     * Applies a newer operation's state to the table.
     */
    void applyOperation(Operation oldOp, Order2 table);

    bolts.Task<Boolean> saveHistory(Order2 order, Order3 history);

    void setTableLabel(String merchantId, String label, Order2 table);

    void clearTables();

    void reset();

    void removeTable(Order2 table);


    interface GetTableListener {

        void onGetTable(Order2 table);
    }

    interface SelectionCountListener {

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
     * Update callbacks that can also be cancelled, so a pending update can stop notifying.
     */
    interface TableUpdateCallbacks extends UpdateTableListener, Cancelable {

    }

    /**
     * Reports whether storing a table's topic succeeded.
     */
    interface StoredTableCallback {

        void onStoredTableTopicSuccess();

        void onStoredTableTopicError(ApiException error);
    }
}
