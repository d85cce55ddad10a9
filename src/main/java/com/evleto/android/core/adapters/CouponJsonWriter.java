/*
 * Serialises Order3 coupons into a JSON array string, using the same keys CouponListAdapter reads.
 * Each coupon writes couponCode, adv, advDesc and dinerId, then a nested "coupon" object built
 * from its Booking, then an "otherAdv" string array. toJson owns the StringWriter and JsonWriter
 * and calls writeCoupon once per element, in iteration order.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.model.Order3;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;

public class CouponJsonWriter {

    /**
     * Builds the whole array in memory, so an empty collection yields "[]".
     */
    public String toJson(Collection<Order3> coupons) {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);

        try {
            writer.beginArray();
            for (Order3 coupon : coupons) {
                writeCoupon(coupon, writer);
            }
            writer.endArray();
        } catch (IOException e) {
            // An IOException is only printed, and the text written up to that point is still
            // returned.
            e.printStackTrace();
        }
        return out.toString();
    }

    /**
     * Writes one coupon object into an already open writer; toJson relies on this to place it
     * inside the array. getBooking() and its booking date are dereferenced, so both must be
     * non-null.
     */
    public void writeCoupon(Order3 coupon, JsonWriter writer) {
        try {
            writer.beginObject();

            writer.name("couponCode").value(coupon.getId());
            writer.name("adv").value(coupon.getAmount());
            writer.name("advDesc").value(coupon.getNotes());
            writer.name("dinerId").value(coupon.getLabel());
            writer.name("coupon").beginObject();
            // The booking's guest name, notes and status fill "id", "name" and "desc". This is the
            // reverse of the mapping CouponListAdapter uses when reading.
            writer.name("id").value(coupon.getBooking().getGuestName());
            writer.name("name").value(coupon.getBooking().getNotes());
            writer.name("desc").value(coupon.getBooking().getStatus());
            // The date is written as epoch milliseconds, matching the nextLong read that rebuilds
            // the Date when parsing.
            writer.name("expDate").value(coupon.getBooking().getBookingDate().getTime());
            writer.endObject();

            writer.name("otherAdv");
            // A null tag list is written as an empty array, so "otherAdv" always holds an array.
            if((coupon.getTags() == null) || coupon.getTags().isEmpty()){
                writer.beginArray().endArray();
            } else {
                writer.beginArray();
                for(String tag: coupon.getTags()){
                    writer.value(tag);
                }
                writer.endArray();
            }

            writer.endObject();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
