/*
 * Persists a group order held in an Order2 across the virtualTables, virtualTableTopics, diners
 * and dinerSelections tables, and rebuilds it from them. Order2.getGuests holds the virtualTables
 * row id: zero or below means not yet stored, and saveTable's insert path assigns the id. That is
 * why addDiner, addDinerSelection, addTableTopic and replaceDiner call saveTable first in that
 * case. syncTable compares topic sequence numbers to decide whether to rewrite the stored copy.
 * findLatestTable and findTableByKey load a table row, then its topics, diners and selections, in
 * that order. Most writers are synchronized on the instance, the same lock syncTable takes.
 */
package com.evleto.android.core.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.format.CartTotals;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.storage.ReadWriteStorage;

import java.util.Date;

public class VirtualTableDao extends StorageAccessor {
    private static final String TAG = "j";

    public VirtualTableDao(ReadWriteStorage readWriteStorage) {
        super(readWriteStorage);
    }

    public void syncTable(final Order2 table, final Restaurant restaurant) {
        synchronized (this) {
            boolean needsUpdate = true;
            // Only a table that already has a row is compared; a table with no row keeps
            // needsUpdate true and is always written.
            if (table.getGuests() > 0) {
                // Skip storing when the local copy already has the same or newer topic versions
                Order2 existingTable = new Order2();
                existingTable.setGuests(table.getGuests());
                // loadTopics sets the main item once per topic row, so the compared value is
                // whichever row the cursor returns last. It stays null when the table has no topic
                // rows.
                loadTopics(existingTable);
                // Example: a stored main sequence of 5 against an incoming 7 forces a rewrite.
                // With 5 against 5, each incoming item is looked up by transaction id. Any item
                // that is missing or has a lower stored sequence sets needsUpdate, and the write
                // is skipped only if none does.
                if (existingTable.getMainItem() == null
                        || existingTable.getMainItem().getSequence() < table.getMainItem().getSequence()) {
                    needsUpdate = true;
                } else {
                    needsUpdate = false;
                    if (table.getItems() != null) {
                        for (TableRequest topic : table.getItems()) {
                            Operation existingTopic = existingTable.findItem(topic.getTransactionId());
                            if (existingTopic == null || existingTopic.getSequence() < topic.getSequence()) {
                                needsUpdate = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (needsUpdate) {
                CoreUtils.logDebug(TAG, "Decided table needs local storage");
                execute(new DatabaseOperation() {
                    @Override
                    public Object run(SQLiteDatabase dbTransaction) {
                        String tableIdText = Integer.toString(table.getGuests());
                        // Child rows for this id are cleared before being re-added, so the rewrite
                        // replaces them rather than duplicating them. Diners with isCurrentUser =
                        // 0 are deleted, while the current user's diner row is kept.
                        dbTransaction.delete("virtualTableTopics", "virtualTableId = ?", new String[]{tableIdText});
                        dbTransaction.delete("diners", "groupId = ? AND isCurrentUser = 0", new String[]{tableIdText});
                        dbTransaction.delete("dinerSelections", "groupId = ?", new String[]{tableIdText});
                        // For a stored table, saveTable refreshes only flags, lastUsedAt and
                        // dismissed, so a rewrite also brings back a dismissed table.
                        saveTable(table, restaurant);
                        if (table.getItems() != null) {
                            for (TableRequest topic : table.getItems()) {
                                addTableTopic(topic, table);
                            }
                        }

                        UserAccount currentUser = table.getPrimarySeat();
                        // The primary seat's selections are written first. Each other seat is then
                        // added as a diner, followed by its own selections.
                        for (OrderLine line : currentUser.getCartItemValues()) {
                            addDinerSelection(line, table, table.getPrimarySeat());
                        }
                        if (table.getSeats() != null) {
                            for (UserAccount diner : table.getSeats().values()) {
                                addDiner(diner, table);
                                for (OrderLine line : diner.getCartItemValues()) {
                                    addDinerSelection(line, table, diner);
                                }
                            }
                        }
                        return null;
                    }
                });
            } else {
                CoreUtils.logDebug(TAG, "Decided table needs no storage");
            }
        }
    }

    public synchronized void saveTable(final Order2 table, final Restaurant restaurant) {
        // With a stored id only the state columns are refreshed. Setting lastUsedAt to now is what
        // findLatestTable sorts by.
        if (table.getGuests() > 0) {
            execute(new DatabaseOperation() {
                @Override
                public Object run(SQLiteDatabase dbTransaction) {
                    ContentValues values = new ContentValues();
                    putTableState(values, table);
                    String tableId = Integer.toString(table.getGuests());
                    dbTransaction.update("virtualTables", values, "_id = ?", new String[]{tableId});
                    return null;
                }
            });
        } else {
            execute(new DatabaseOperation() {
                @Override
                public Object run(SQLiteDatabase dbTransaction) {
                    ContentValues values = new ContentValues();
                    putTableValues(values, table, restaurant);
                    // The new row id is cast to int and written into the table through setGuests.
                    // The main topic row and the primary-seat diner row are then inserted under
                    // that id, which gives a new table the topic row the find methods require.
                    long tableId = dbTransaction.insertOrThrow("virtualTables", null, values);
                    table.setGuests((int) tableId);
                    ContentValues topicValues = new ContentValues();
                    putTableTopicValues(topicValues, table, table.getMainItem());
                    dbTransaction.insertOrThrow("virtualTableTopics", null, topicValues);
                    ContentValues dinerValues = new ContentValues();
                    DinerTables.putDinerValues(dinerValues, String.valueOf(table.getGuests()), table.getPrimarySeat());
                    dbTransaction.insertOrThrow("diners", null, dinerValues);
                    return null;
                }
            });
        }
    }

    public synchronized void updateTableDetails(final Order2 table) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                ContentValues values = new ContentValues();
                // isGroupOrder is written here as the text "1" or "0", while putTableValues writes
                // the numbers 1 or 0. readTableRow reads it with getInt and compares with 1.
                values.put("isGroupOrder", table.isSeated() ? "1" : "0");
                values.put("tablePointer", table.getNote());
                values.put("organizerId", table.getComment());
                values.put("flags", table.getFlags());
                String tableId = Integer.toString(table.getGuests());
                dbTransaction.update("virtualTables", values, "_id = ?", new String[]{tableId});
                return null;
            }
        });
    }

    public synchronized void clearVirtualTables() {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                // Only virtualTables rows are deleted here; the topic, diner and selection tables
                // are not touched.
                dbTransaction.delete("virtualTables", null, null);
                return null;
            }
        });
    }

    private void putTableState(ContentValues values, Order2 table) {
        values.put("flags", table.getFlags());
        // This marks the table as used now and not dismissed.
        values.put("lastUsedAt", System.currentTimeMillis());
        values.put("dismissed", 0);
    }

    private void putTableValues(ContentValues values, Order2 table, Restaurant restaurant) {
        values.put("placeId", restaurant.getPlaceId());
        // placeId and locationId form the same pair findLatestTable filters on, so a table is
        // found again only through the restaurant and session used when it was inserted.
        values.put("locationId", restaurant.getSession().getPhone());
        values.put("lastUsedAt", System.currentTimeMillis());
        values.put("tableTimestamp", table.getCreatedAtText());
        values.put("tableId", table.getLabel() != null ? table.getLabel() : "");
        values.put("dismissed", 0);
        values.put("checkoutVersion", table.getCovers());
        // A null getDiscount is stored as the value of OrderType.UNDEFINED, and readTableRow maps
        // the number back with OrderType.fromValue.
        values.put("orderType", (table.getDiscount() != null ? table.getDiscount() : OrderType.UNDEFINED).getValue());
        values.put("isGroupOrder", table.isSeated() ? 1 : 0);
        values.put("checkoutTimestamp", table.getVersion());
        values.put("tablePointer", table.getNote());
        values.put("latitude", table.getLatitude());
        values.put("longitude", table.getLongitude());
        values.put("flags", table.getFlags());
        values.put("organizerId", table.getComment());
    }

    private void putTableTopicValues(ContentValues values, Order2 table, Operation topic) {
        values.put("virtualTableId", table.getGuests());
        values.put("tableTopic", topic.getTransactionId());
        values.put("tableTopicVersion", topic.getSequence());
    }

    public synchronized void addDinerSelection(final OrderLine line, final Order2 table, final UserAccount diner) {
        // An unstored table is inserted first so the operation below reads a positive id. The
        // restaurant passed is the session's getPrimaryOrder.
        if (table.getGuests() <= 0) {
            saveTable(table, CoreManager.getInstance().getSession().getPrimaryOrder());
        }
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                DinerTables.saveSelections(dbTransaction, Integer.toString(table.getGuests()), diner, line);
                return null;
            }
        });
    }

    public synchronized void removeDinerSelection(final OrderLine line, final Order2 table, final UserAccount diner) {
        // Nothing is deleted when line is null or the table has no row. A selection is matched by
        // table id, diner id and line.getQuantity as the selectionId.
        if (line != null && table.getGuests() > 0) {
            execute(new DatabaseOperation() {
                @Override
                public Object run(SQLiteDatabase dbTransaction) {
                    dbTransaction.delete("dinerSelections", "groupId = ? AND dinerId = ? AND selectionId = ?",
                            new String[]{Integer.toString(table.getGuests()), diner.getId(),
                                    Integer.toString(line.getQuantity())});
                    return null;
                }
            });
        }
    }

    public synchronized void updateTableTopic(final Operation topic, final Order2 table) {
        if (table.getGuests() > 0) {
            execute(new DatabaseOperation() {
                @Override
                public Object run(SQLiteDatabase dbTransaction) {
                    ContentValues values = new ContentValues();
                    putTopicVersion(values, topic);
                    // Only the version of an existing topic row changes; a topic with no row is
                    // not inserted, since addTableTopic does that.
                    dbTransaction.update("virtualTableTopics", values, "virtualTableId = ? AND tableTopic = ?",
                            new String[]{Integer.toString(table.getGuests()), topic.getTransactionId()});
                    return null;
                }
            });
        }
    }

    private void putTopicVersion(ContentValues values, Operation topic) {
        values.put("tableTopicVersion", topic.getSequence());
    }

    public synchronized void dismissTable(final Order2 table) {
        // Once dismissed, the row is ignored by findLatestTable but still returned by
        // findTableByKey. Any later saveTable on it sets dismissed back to 0.
        if (table.getGuests() > 0) {
            execute(new DatabaseOperation() {
                @Override
                public Object run(SQLiteDatabase dbTransaction) {
                    ContentValues values = new ContentValues();
                    putDismissed(values);
                    dbTransaction.update("virtualTables", values, "_id = ?", new String[]{Integer.toString(table.getGuests())});
                    return null;
                }
            });
        }
    }

    private void putDismissed(ContentValues values) {
        values.put("dismissed", 1);
    }

    public synchronized void addDiner(final UserAccount diner, final Order2 table) {
        if (table.getGuests() <= 0) {
            saveTable(table, CoreManager.getInstance().getSession().getPrimaryOrder());
        }
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                DinerTables.saveDiner(dbTransaction, Integer.toString(table.getGuests()), diner);
                return null;
            }
        });
    }

    public synchronized void addTableTopic(final Operation topic, final Order2 table) {
        if (table.getGuests() <= 0) {
            saveTable(table, CoreManager.getInstance().getSession().getPrimaryOrder());
        }
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                ContentValues values = new ContentValues();
                putTableTopicValues(values, table, topic);
                // No existing row is checked before inserting, which is why syncTable deletes the
                // table's topic rows before re-adding them.
                dbTransaction.insertOrThrow("virtualTableTopics", null, values);
                return null;
            }
        });
    }

    private void loadTopics(Order2 table) {
        Cursor topicCursor = null;
        try {
            topicCursor = query("virtualTableTopics", ColumnSchemas.Tables.PlaceTables.VirtualTable.columns,
                    "virtualTableId = ?", new String[]{Integer.toString(table.getGuests())}, null, null);
            // With no topic rows the loop never runs and the main item is left unchanged.
            topicCursor.moveToFirst();

            while (!topicCursor.isAfterLast()) {
                table.setMainItem(readTopic(topicCursor));
                topicCursor.moveToNext();
            }
        } finally {
            if (topicCursor != null) {
                topicCursor.close();
            }
        }
    }

    private TableRequest readTopic(Cursor cursor) {
        TableRequest topic = new TableRequest();
        topic.setTransactionId(cursor.getString(cursor.getColumnIndex("tableTopic")));
        topic.setSequence(cursor.getInt(cursor.getColumnIndex("tableTopicVersion")));
        return topic;
    }

    public Pair<Order2, Long> findLatestTable(Restaurant restaurant) {
        Cursor tableCursor = null;
        Order2 table = null;
        Long timestamp = null;
        try {
            if (restaurant != null) {
                // Ordering by lastUsedAt descending with a limit of "1" returns only the most
                // recently used row for this place and location.
                tableCursor = query("virtualTables", ColumnSchemas.Tables.PlaceTables.TableSession.columns,
                        "placeId = ? and locationId = ?",
                        new String[]{restaurant.getPlaceId(), restaurant.getSession().getPhone()}, null, "lastUsedAt desc", "1");
                tableCursor.moveToFirst();
                // If the newest row is dismissed, table stays null but its timestamp is still
                // returned, and older rows are not tried. A null restaurant or no matching row
                // gives a pair of two nulls.
                if (!tableCursor.isAfterLast()) {
                    table = readActiveTable(tableCursor);
                    timestamp = tableCursor.getLong(tableCursor.getColumnIndex("lastUsedAt"));
                    if (table != null) {
                        loadTopics(table);
                        // A table with no topic row is discarded, and diners and selections are
                        // loaded only for one that has a topic row.
                        if (table.getMainItem() == null) {
                            table = null;
                        } else {
                            loadDiners(table);
                            loadSelections(table);
                        }
                    }
                }
            }
        } finally {
            if (tableCursor != null) {
                tableCursor.close();
            }
        }
        return new Pair<>(table, timestamp);
    }

    private Order2 readActiveTable(Cursor tableCursor) {
        return readTableRow(tableCursor, true);
    }

    private Order2 readTableRow(Cursor tableCursor, boolean skipDismissed) {
        Order2 table = null;
        boolean skip = false;
        if (skipDismissed) {
            // Dismissed rows are skipped only when called through readActiveTable; findTableByKey
            // passes false.
            skip = tableCursor.getInt(tableCursor.getColumnIndex("dismissed")) == 1;
        }
        if (!skip) {
            table = new Order2();
            table.setGuests(tableCursor.getInt(tableCursor.getColumnIndex("_id")));
            table.setLabel(tableCursor.getString(tableCursor.getColumnIndex("tableId")));
            table.setCovers(tableCursor.getInt(tableCursor.getColumnIndex("checkoutVersion")));
            table.setDiscount(OrderType.fromValue(tableCursor.getInt(tableCursor.getColumnIndex("orderType"))));
            // Null or empty text becomes the current time; otherwise the text is parsed as
            // milliseconds since the epoch. Non-numeric text makes Long.parseLong throw
            // NumberFormatException.
            String createdText = tableCursor.getString(tableCursor.getColumnIndex("tableTimestamp"));
            if (createdText != null && createdText.length() > 0) {
                table.setCreatedAt(new Date(Long.parseLong(createdText)));
            } else {
                table.setCreatedAt(new Date());
            }
            table.setSeated(tableCursor.getInt(tableCursor.getColumnIndex("isGroupOrder")) == 1);
            table.setVersion(tableCursor.getLong(tableCursor.getColumnIndex("checkoutTimestamp")));
            table.setNote(tableCursor.getString(tableCursor.getColumnIndex("tablePointer")));
            table.setLatitude(tableCursor.getDouble(tableCursor.getColumnIndex("latitude")));
            table.setLongitude(tableCursor.getDouble(tableCursor.getColumnIndex("longitude")));
            table.setFlags(tableCursor.getInt(tableCursor.getColumnIndex("flags")));
            table.setComment(tableCursor.getString(tableCursor.getColumnIndex("organizerId")));
        }
        return table;
    }

    private void loadDiners(Order2 table) {
        Cursor dinerCursor = null;
        try {
            dinerCursor = query("diners", ColumnSchemas.Tables.PlaceTables.GroupDiner.columns,
                    "groupId = ?", new String[]{Integer.toString(table.getGuests())}, null, "isCurrentUser desc");
            dinerCursor.moveToFirst();
            while (!dinerCursor.isAfterLast()) {
                UserAccount diner = DinerTables.readDiner(dinerCursor);
                if (diner.isCurrentUser()) {
                    table.setPrimarySeat(diner);
                } else {
                    CartTotals.mergeItem(table, diner);
                }
                dinerCursor.moveToNext();
            }
        } finally {
            if (dinerCursor != null) {
                dinerCursor.close();
            }
        }
    }

    private void loadSelections(Order2 table) {
        Cursor selectionCursor = null;
        try {
            selectionCursor = query("dinerSelections", ColumnSchemas.Tables.PlaceTables.GroupOrderItem.columns,
                    "groupId = ?", new String[]{Integer.toString(table.getGuests())}, null, null);
            selectionCursor.moveToFirst();
            while (!selectionCursor.isAfterLast()) {
                // This must run after loadDiners, because applySelection attaches each row to a
                // seat that is already on the table.
                applySelection(selectionCursor, table);
                selectionCursor.moveToNext();
            }
        } finally {
            if (selectionCursor != null) {
                selectionCursor.close();
            }
        }
    }

    private void applySelection(Cursor cursor, Order2 table) {
        OrderLine line = DinerTables.readSelection(cursor);
        // The seat is found by line.getTier, and a selection whose seat is not found is dropped.
        UserAccount diner = table.findSeat(line.getTier());
        if (diner != null) {
            PersonHelper.addEntry(diner, line, false);
        }
    }

    public void updateCheckout(final Order2 table) {
        // A table with no row is ignored; only the two checkout columns are written.
        if (table.getGuests() > 0) {
            execute(new DatabaseOperation() {
                @Override
                public Object run(SQLiteDatabase dbTransaction) {
                    ContentValues values = new ContentValues();
                    values.put("checkoutVersion", table.getCovers());
                    values.put("checkoutTimestamp", table.getVersion());
                    dbTransaction.update("virtualTables", values, "_id = ?",
                            new String[]{Integer.toString(table.getGuests())});
                    return null;
                }
            });
        }
    }

    public void replaceDiner(final UserAccount newDiner, final UserAccount oldDiner, final Order2 table) {
        if (table.getGuests() <= 0) {
            saveTable(table, CoreManager.getInstance().getSession().getPrimaryOrder());
        }
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                // DinerTables.updateDinerId runs with the old and new ids before the old diner's
                // row is deleted for this table.
                DinerTables.updateDinerId(dbTransaction, oldDiner.getId(), newDiner.getId());
                DinerTables.deleteDiner(dbTransaction, Integer.toString(table.getGuests()), oldDiner);
                return null;
            }
        });
    }

    /**
     * All three columns must match exactly, and dismissed rows are included. Only the first
     * matching row is used, and it is kept only if it has a topic row.
     */
    public Order2 findTableByKey(String placeId, String tableId, String tableTimestamp) {
        Order2 table = null;
        Cursor tableCursor = null;
        try {
            tableCursor = query("virtualTables", ColumnSchemas.Tables.PlaceTables.TableSession.columns,
                    "placeId = ? and tableId = ? and tableTimestamp = ?",
                    new String[]{placeId, tableId, tableTimestamp}, null, null);
            tableCursor.moveToFirst();
            if (!tableCursor.isAfterLast()) {
                table = readTableRow(tableCursor, false);
                if (table != null) {
                    loadTopics(table);
                    if (table.getMainItem() == null) {
                        table = null;
                    } else {
                        loadDiners(table);
                        loadSelections(table);
                    }
                }
            }
        } finally {
            if (tableCursor != null) {
                tableCursor.close();
            }
        }
        return table;
    }
}
