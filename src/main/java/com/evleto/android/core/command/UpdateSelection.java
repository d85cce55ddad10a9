/*
 * Sends new or changed order lines for one diner, as kind "Table.updateSelection", and serves as
 * the base of RemoveSelection. attachTo picks the diner from the first line's tier, and getRawKey
 * writes a JSON array with one object per line. detachFrom adds each line to the diner through
 * PersonHelper.addEntry and, on paid tables, records it as a payment operation before syncing the
 * diner once. writeSelection calls writeItem, which calls writeOptions, so subclasses can cut that
 * chain short by overriding.
 */
package com.evleto.android.core.command;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.CartItemAdapter;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class UpdateSelection extends ParsedModel {

    private static final String TAG = "w";

    @Override
    public void detachFrom(Operation op) {
        if (diner != null) {
            Order2 table = ((TableRequest) op).getTable();
            // A null list, as left by setParsed(null), is treated as empty, so only the diner sync
            // below runs.
            for (OrderLine item : items != null ? items : new ArrayList<OrderLine>()) {
                PersonHelper.addEntry(diner, item, true);

                if(table.isPaid()) {
                    CoreManager.getInstance().getSession().getPayment().addOperation(item, table, diner);
                }
            }


            // The diner is synced once after all lines, even when there were none.
            if(table.isPaid()) {
                CoreManager.getInstance().getSession().getPayment().syncDiner(diner, table);
            }
        }
        else
            CoreUtils.logDebug(TAG, "Diner is null");
    }

    /**
     * Returns a new list holding the same line objects, not copies, and clears each line's
     * selected flag as a side effect.
     */
    public static List<OrderLine> copyItems(List<OrderLine> items) {
        List<OrderLine> result = new ArrayList<OrderLine>();
        for (OrderLine item : items) {
            result.add(item);
            item.setSelected(false);
        }
        return result;
    }

    @Override
    public void setParsed(Object parsed) {
        this.items = (List<OrderLine>) parsed;
    }

    public void addItem(OrderLine item) {
        // Null lines are skipped.
        if (item != null) {
            items.add(item);
        }
    }

    @Override
    public String getRawKey() {
        StringWriter strWriter = new StringWriter();
        JsonWriter jsWriter = new JsonWriter(strWriter);
        try {
            jsWriter.beginArray();

            if (items != null) {
                // copyItems runs before any line is written, so each line's selected flag is
                // cleared before writeSelection reads it for fbc.
                List<OrderLine> selections = copyItems(items);

                for (OrderLine item : selections) {
                    writeSelection(jsWriter, item);
                }
            }
            jsWriter.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return strWriter.toString();
    }

    @Override
    public String getKind() {
        return "Table.updateSelection";
    }

    protected void writeSelection(JsonWriter jsWriter, OrderLine item) throws IOException {
        jsWriter.beginObject();
        if (item != null) {
            // The keys are s for the line's quantity value, d for the diner id, e for the line
            // item's key, qty for the count and fbc for the selected flag. The diner must be set
            // whenever the item is non-null.
            jsWriter.name("s").value(item.getQuantity());
            jsWriter.name("d").value(diner.getId());
            jsWriter.name("e").value(item.getLineItem().getKey());
            jsWriter.name("qty").value(item.getCount());
            jsWriter.name("fbc").value(item.isSelected());

            // The note and the options go through writeItem, so a subclass that empties it sends
            // only the five keys above.
            writeItem(item, jsWriter);
        }
        jsWriter.endObject();
    }

    protected void writeItem(OrderLine item, JsonWriter jsWriter) throws IOException {
        jsWriter.name("i").value(item.getNote());
        writeOptions(item, jsWriter);
    }

    /**
     * Example: an option group "g1" with chosen indexes 0 and 2 writes "os":{"g1":[0,2]}, and a
     * null selections map writes "os":{}.
     */
    protected void writeOptions(OrderLine item, JsonWriter jsWriter) throws IOException {
        jsWriter.name("os");
        jsWriter.beginObject();
        if (item.getSelections() != null) {
            for (ItemRef key : item.getSelections().keySet()) {
                jsWriter.name(key.getId());
                // The map's values are cast to Selection, and each group's indexes are written in
                // the order getSelections() returns them.
                Selection sel = (Selection) item.getSelections().get(key);
                jsWriter.beginArray();
                for (Integer index : sel.getSelections()) {
                    jsWriter.value(index);
                }
                jsWriter.endArray();
            }
        }
        jsWriter.endObject();
    }

    /**
     * The list starts empty so addItem works before setParsed; setParsed replaces the whole list.
     */
    protected List<OrderLine> items = new ArrayList<OrderLine>();
    protected UserAccount diner;

    @Override
    public Deserializer getDeserializer() {
        return new CartItemAdapter(true);
    }


    @Override
    public void attachTo(Operation op) {
        Order2 table = ((TableRequest) op).getTable();
        // Only the first line's tier chooses the diner, and every line is then sent under that one
        // diner's id.
        if (items != null && !items.isEmpty()) {
            diner = table.findSeat(items.get(0).getTier());
        }
    }

    public void setDiner(UserAccount diner) {
        this.diner = diner;
    }
}
