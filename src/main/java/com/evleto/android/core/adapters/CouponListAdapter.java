/*
 * Parses a JSON array of coupon objects into a list of Order3, one per element, for the base
 * response parser that invokes readModel. Each coupon's top-level keys fill the Order3 directly.
 * The nested "coupon" object becomes its Booking, "adjs" is handed to TransactionListAdapter and
 * added as history, and "otherAdv" becomes a tag list. The restId given at construction seeds
 * every coupon's id until a "couponCode" key replaces it.
 */
package com.evleto.android.core.adapters;

import static com.google.gson.stream.JsonToken.NULL;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Booking;
import com.evleto.android.core.model.Order3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * Used for parsing coupon list responses
 * </p>
 */
public class CouponListAdapter extends BaseResponseParser {

    /**
     * Fallback id given to each new coupon. It stays in place only for elements that have no
     * non-null couponCode.
     */
    private String restId;

    public CouponListAdapter(String restId) {
        super();
        this.restId = restId;
    }

    @Override
    protected Object readModel(JsonReader reader) {
        // Returns a List of Order3, never null. An empty JSON array gives an empty list.
        return parseCoupons(reader);
    }

    private List<Order3> parseCoupons(JsonReader jReader) {

        List<Order3> coupons = new ArrayList<Order3>();

        try {
            jReader.beginArray();
            while (jReader.hasNext()) {
                Order3 coupon = new Order3();
                coupon.setId(restId);

                jReader.beginObject();
                while (jReader.hasNext()) {
                    final String name = jReader.nextName();
                    // Nulls are skipped before dispatch, so a null "couponCode" leaves the restId
                    // fallback in place and a null "coupon" leaves no Booking attached.
                    if (jReader.peek().equals(NULL)) {
                        jReader.skipValue();
                        continue;
                    }
                    if (name.equals("couponCode")) {
                        String couponCode = jReader.nextString();
                        coupon.setId(couponCode);

                    } else if (name.equals("coupon")) {

                        jReader.beginObject();
                        // A fresh Booking is created for each "coupon" object, so a repeated key
                        // replaces the earlier booking rather than merging into it.
                        Booking booking = new Booking();
                        while (jReader.hasNext()) {
                            final String name1 = jReader.nextName();
                            if (jReader.peek().equals(NULL)) {
                                jReader.skipValue();
                                continue;
                            }
                            if (name1.equals("id")) {
                                // The coupon's "id", "name" and "desc" are stored in the booking's
                                // guest name, notes and status.
                                booking.setGuestName(jReader.nextString());

                            } else if (name1.equals("name")) {
                                booking.setNotes(jReader.nextString());

                            } else if (name1.equals("desc")) {
                                booking.setStatus(jReader.nextString());
                            } else if (name1.equals("expDate")) {
                                // expDate is epoch milliseconds. For example, 86400000 becomes one
                                // day after the start of 1970 UTC.
                                booking.setBookingDate(new Date(jReader
                                        .nextLong()));

                            } else {
                                jReader.skipValue();
                            }

                        }
                        jReader.endObject();
                        coupon.setBooking(booking);

                    } else if (name.equals("adv")) {
                        coupon.setAmount(jReader.nextDouble());
                    } else if (name.equals("advDesc")) {
                        coupon.setNotes(jReader.nextString());
                    } else if (name.equals("adjs")) {
                        // The nested reader consumes the "adjs" value from the same JsonReader, so
                        // it must stop right after that value for the next nextName to work.
                        final TransactionListAdapter reader = new TransactionListAdapter();
                        coupon.addHistory(reader.readTransactions(jReader));

                    } else if (name.equals("otherAdv")) {

                        // "otherAdv" must be an array of strings. Each entry is read with
                        // nextString and kept in array order.
                        jReader.beginArray();
                        final List<String> tags = new ArrayList<String>();
                        while (jReader.hasNext()) {
                            tags.add(jReader.nextString());
                        }
                        jReader.endArray();
                        coupon.setTags(tags);

                    } else {
                        jReader.skipValue();
                    }
                }
                jReader.endObject();
                // A coupon is added only after its object has closed, so each array element yields
                // exactly one list entry.
                coupons.add(coupon);

            }
            jReader.endArray();
        } catch (IOException e) {
            // On an IOException, the coupons completed so far are returned instead of an error.
            e.printStackTrace();
        }
        return coupons;
    }
}
