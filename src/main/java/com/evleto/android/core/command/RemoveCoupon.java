/*
 * Carries a request that takes a coupon off one seat, sent as kind "Table.removeCoupon" with the
 * same JSON layout as AddCoupon. attachTo finds the seat whose name matches the coupon's label.
 * getRawKey writes only {} until a seat is known, and detachFrom removes that coupon from the seat
 * locally. The coupon comes from setParsed or setCoupon, and the seat from setDiner or attachTo.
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

public class RemoveCoupon extends ParsedModel {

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
            // The seat decides everything: with no seat the output is {}. The coupon is read
            // without a null check, so it is expected to be set whenever a seat is.
            if (diner != null) {
                jsWriter.name("code").value(coupon.getId());
                jsWriter.name("coupon");
                jsWriter.beginObject()
                        .name("id").value(coupon.getBooking().getId())
                        .name("name").value(coupon.getBooking().getName())
                        .name("desc").value(coupon.getBooking().getDescription());
                // expDate carries the expiry's getTime() value and is omitted when there is no
                // expiry.
                if(coupon.getBooking().getExpDate()!=null) {
                    jsWriter.name("expDate").value(coupon.getBooking().getExpDate().getTime());
                }
                jsWriter.endObject();
                jsWriter.name("d").value(diner.getId());
                jsWriter.name("adv").value(coupon.getAmount());
                jsWriter.name("advDesc").value(coupon.getNotes());
                jsWriter.name("otherAdv");
                // otherAdv is always present, holding the tags or [] when the tags are null or
                // empty.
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
            // A write failure is only printed, and the partial text is still returned.
            ex.printStackTrace();
        }
        return strWriter.toString();
    }

    @Override
    public String getKind() {
        return "Table.removeCoupon";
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
            // If the lookup by label returns null, diner stays null, and getRawKey and detachFrom
            // skip the coupon.
            diner = table.findSeatByName(coupon.getLabel());
        }
    }

    @Override
    public void detachFrom(Operation op) {
        Order2 table = ((TableRequest) op).getTable();
        if (diner != null) {
            // Only this coupon is removed; the seat's other orders are left as they are, unlike
            // AddCoupon, which resets them.
            diner.removeOrder(coupon);
            // The seat is synced on paid tables only after the removal, so payment sees the
            // updated orders.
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
