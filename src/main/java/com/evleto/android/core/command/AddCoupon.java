/*
 * Carries a request that adds a coupon (an Order3) to one seat of a table, sent as kind
 * "Table.addCoupon". attachTo finds the seat whose name matches the coupon's label. getRawKey
 * writes the coupon and that seat's id as one JSON object, and detachFrom applies the coupon to
 * the seat locally. The coupon comes from setParsed or setCoupon, and the seat from setDiner or
 * attachTo. Until a seat is known, getRawKey writes only {}.
 */
package com.evleto.android.core.command;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.CouponAdapter;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.io.IOException;
import java.io.StringWriter;

public class AddCoupon extends ParsedModel {

    private Order3 coupon;
    private UserAccount diner;

    @Override
    public void setParsed(Object parsed) {
        this.coupon = (Order3) parsed;
    }

    @Override
    public String getRawKey() {
        StringWriter strWriter = new StringWriter();
        JsonWriter jsWriter = new JsonWriter(strWriter);
        try {
            jsWriter.beginObject();
            // Everything hangs on the seat: with no seat the output is {}. The coupon is read here
            // without a null check, so it is expected to be set whenever a seat is.
            if (diner != null) {
                jsWriter.name("code").value(coupon.getId());
                jsWriter.name("coupon");
                jsWriter.beginObject()
                    .name("id").value(coupon.getBooking().getId())
                    .name("name").value(coupon.getBooking().getName())
                    .name("desc").value(coupon.getBooking().getDescription());
                // expDate carries the expiry's getTime() value and is left out entirely when there
                // is no expiry.
                if(coupon.getBooking().getExpDate()!=null) {
                    jsWriter.name("expDate").value(coupon.getBooking().getExpDate().getTime());
                }
                jsWriter.endObject();
                jsWriter.name("d").value(diner.getId());
                jsWriter.name("adv").value(coupon.getAmount());
                jsWriter.name("advDesc").value(coupon.getNotes());
                jsWriter.name("otherAdv");
                // otherAdv is always written. It holds the tags as a string array, or [] when the
                // tags are null or empty.
                if(coupon.getTags()!=null && !coupon.getTags().isEmpty()) {
                    jsWriter.beginArray();
                    for(String tag: coupon.getTags())
                        jsWriter.value(tag);
                    jsWriter.endArray();
                } else {
                    jsWriter.beginArray().endArray();
                }

            }
            jsWriter.endObject();
        } catch (IOException ex) {
            // A write failure is only printed, and the method still returns whatever text was
            // written before it.
            ex.printStackTrace();
        }
        return strWriter.toString();
    }

    @Override
    public String getKind() {
        return "Table.addCoupon";
    }

    @Override
    public Deserializer getDeserializer() {
        return new CouponAdapter();
    }

    @Override
    public void attachTo(Operation op) {
        // Any Operation that is not a TableRequest throws ClassCastException here.
        Order2 table = ((TableRequest) op).getTable();
        if (coupon != null) {
            // If the lookup by label returns null, diner becomes null, and both getRawKey and
            // detachFrom then skip the coupon.
            diner = table.findSeatByName(coupon.getLabel());
        }
    }

    @Override
    public void detachFrom(Operation op) {
        final Order2 table = ((TableRequest) op).getTable();
        if (diner != null) {
            // resetOrders runs before addOrder, so the coupon is added to the seat after its
            // orders are reset rather than merged into the previous set.
            diner.resetOrders();
            diner.addOrder(coupon);

            // Payment is synced only for paid tables, and only after the seat has changed, so the
            // sync sees the new coupon.
            if(table.isPaid()) {
                CoreManager.getInstance().getSession().getPayment().syncDiner(diner, table);
            }
        }
    }

    public void setDiner(UserAccount diner) {
        this.diner = diner;
    }

    public void setCoupon(Order3 coupon) {
        this.coupon = coupon;
    }
}
