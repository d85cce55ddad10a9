/*
 * Sends a table checkout as kind "Table.checkout" from a cart that maps each diner to order lines.
 * getRawKey writes, under "selections", each diner id with an array of that diner's line
 * getQuantity() values. detachFrom applies the checkout to the table: it sets the cover count and
 * version, then rebuilds each cart diner's seat from scratch and locks the lines it finds there
 * again. attachTo does nothing, so the cart must come from setParsed.
 */
package com.evleto.android.core.command;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.SelectionSetAdapter;
import com.evleto.android.core.model.Cart;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class Checkout extends ParsedModel {

    private Cart cart;

    @Override
    public void setParsed(Object parsed) {
        this.cart = (Cart) parsed;
    }

    @Override
    public String getRawKey() {
        StringWriter strWriter = new StringWriter();
        JsonWriter jsWriter = new JsonWriter(strWriter);
        try {
            jsWriter.beginObject();
            if (cart != null) {
                jsWriter.name("selections");
                jsWriter.beginObject();
                // Example: a diner "a" with two lines whose quantities are 3 and 7 writes
                // {"selections":{"a":[3,7]}}, and a diner whose lines are null gets [].
                for (UserAccount diner : cart.getItems()) {
                    jsWriter.name(diner.getId());
                    jsWriter.beginArray();
                        List<OrderLine> items = cart.getItemsByKey(diner);
                        if (items != null) {
                              for (OrderLine item : items) {
                                    jsWriter.value(item.getQuantity());
                              }
                        }
                    jsWriter.endArray();
                }
                jsWriter.endObject();
            }
            jsWriter.endObject();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return strWriter.toString();
    }

    @Override
    public String getKind() {
        return "Table.checkout";
    }

    @Override
    public Deserializer getDeserializer() {
        return new SelectionSetAdapter();
    }

    @Override
    public void detachFrom(Operation op) {
        Order2 table = ((TableRequest) op).getTable();
        if (cart != null) {
            // The cover count is taken from cart.getCount().
            table.setCovers(cart.getCount());
            // The table is stamped with the checkout record's time before any seat is rebuilt.
            table.setVersion(getCreateDate());
            // On paid tables the table is persisted before any seat is touched.
            if(table.isPaid())
                CoreManager.getInstance().getSession().getPayment().persistTable(table);

            for (UserAccount diner : cart.getItems()) {
                // Seats are matched by diner id. A diner with no matching seat or with null lines
                // is skipped, and that seat keeps its previous state.
                UserAccount seat = table.findSeatByName(diner.getId());
                List<OrderLine> selections = cart.getItemsByKey(diner);
                if (selections != null && seat != null) {
                    // The seat is wiped first (cache invalidated, note emptied, payment set to
                    // null, orders replaced by an empty list) before any line is locked.
                    seat.invalidateCache();
                    seat.setNote("");
                    seat.setCoupon((Payment)null);
                    seat.setOrders(new ArrayList());

                    // On paid tables the emptied seat is synced before its lines are added back to
                    // payment one by one.
                    if(table.isPaid())
                        CoreManager.getInstance().getSession().getPayment().syncDiner(seat, table);

                    for (OrderLine bag : selections) {
                        // Each cart line's getQuantity() value is the key used to look up the
                        // seat's own line. Lines the seat lacks are skipped; the rest are locked
                        // and, on paid tables, added as payment operations.
                        OrderLine item = seat.getCartItem(bag.getQuantity());
                        if (item != null) {
                            item.setLocked(true);
                            if(table.isPaid())
                                CoreManager.getInstance().getSession().getPayment().addOperation(item, table, seat);
                        }
                    }

                }
            }
        }
    }

    @Override
    public void attachTo(Operation op) {
    }

}
