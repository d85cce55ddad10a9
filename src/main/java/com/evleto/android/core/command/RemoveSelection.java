/*
 * Removes one order line from a diner, sent as kind "Table.removeSelection". It reuses
 * UpdateSelection's per-line JSON for a single item instead of a list. writeItem is left empty, so
 * only s, d, e, qty and fbc are sent, without a note or options. attachTo finds the diner from the
 * line's tier, and detachFrom removes the line locally and from payment.
 */
package com.evleto.android.core.command;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.CartItemAdapter;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;

import java.io.IOException;
import java.io.StringWriter;

public class RemoveSelection extends UpdateSelection {

    private OrderLine item;

    @Override
    public void detachFrom(Operation op) {
        if (diner != null) {
            // The cache flag is read before the removal so a change caused by removeCartItem can
            // be detected. The diner is synced only when that flag flips, while the line's payment
            // operation is removed on every paid table.
            boolean cThen = diner.isCacheValid();
            diner.removeCartItem(item);
            Order2 table = ((TableRequest) op).getTable();

            if(table.isPaid()) {
                // if diner is modified, sync him too
                if(cThen != diner.isCacheValid()) {
                    CoreManager.getInstance().getSession().getPayment().syncDiner(diner, table);
                }

                CoreManager.getInstance().getSession().getPayment().removeOperation(item, table, diner);
            }
        }
    }

    @Override
    public void setParsed(Object parsed) {
        this.item = (OrderLine) parsed;
    }

    public void setItem(OrderLine item) {
        this.item = item;
    }

    @Override
    public String getRawKey() {
        StringWriter strWriter = new StringWriter();
        JsonWriter jsWriter = new JsonWriter(strWriter);
        try {
            // The output is a single object rather than an array; a null item gives {}.
            writeSelection(jsWriter, item);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return strWriter.toString();
    }

    @Override
    public void attachTo(Operation op) {
        Order2 table = ((TableRequest) op).getTable();

        // The diner is found from the line's tier. With no item, the diner stays as setDiner left
        // it.
        if (item != null)
            diner = table.findSeat(item.getTier());
    }

    @Override
    public Deserializer getDeserializer() {
        return new CartItemAdapter(false);
    }

    @Override
    protected void writeItem(OrderLine item, JsonWriter jsWriter) {

    }

    @Override
    public String getKind() {
        return "Table.removeSelection";
    }

}
