/*
 * Operation that carries the table these commands act on. The commands cast their Operation to
 * this type in attachTo and detachFrom to reach it.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model2.Operation;

public class TableRequest extends Operation {
    public TableRequest() {
        super();
    }

    public TableRequest(TableRequest op) {
        super(op);
    }

    private Order2 table;

    public Order2 getTable() {
        return table;
    }

    public void setTable(Order2 table) {
        this.table = table;
    }

    /**
     * The table's topic, under the name the requests send it by.
     */
    public String getTopicId() {
        // The topic id is the operation's transaction id.
        return getTransactionId();
    }

    public String getTopicSession() {
        // The topic session is the operation's uuid.
        return getUuid();
    }



}
