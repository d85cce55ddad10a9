/*
 * Reads one coupon object into an Order3, with the nested "coupon" object mapped onto a Booking
 * that is attached to the order. Top-level keys map onto Order3 setters, "adjs" is handed to
 * TransactionListAdapter, and "otherAdv" becomes the tag list; unknown keys and JSON nulls are
 * skipped. readValue is the entry point the BaseJsonParser base class calls.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.Booking;
import com.evleto.android.core.model.Order3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader in) throws IOException {
		return readCoupon(in);
	}

	private Order3 readCoupon(JsonReader in) throws IOException{
		String name = null;
		in.beginObject();
		Order3 coupon = new Order3();
		
		while (in.hasNext()) {
			name = in.nextName();
			// Skipping nulls here means nextString and nextDouble below only ever see non-null
			// tokens.
			if (in.peek() == JsonToken.NULL) {
				in.skipValue();
				continue;
			}
			if (name.equals("code")){
				coupon.setId(in.nextString());
			}
			else if (name.equals("coupon")){
				// Inside the nested object the key names do not match the Booking setters they
				// feed: "id" goes to guest name, "name" to notes and "desc" to status.
				in.beginObject();
				Booking booking = new Booking();
				while (in.hasNext()) {
					name = in.nextName();
					if (in.peek() == JsonToken.NULL) {
						in.skipValue();
						continue;
					}
					if (name.equals("id")) {
						booking.setGuestName(in.nextString());
					}
					else if (name.equals("name")) {
						booking.setNotes(in.nextString());
					}
					else if (name.equals("desc")) {
						booking.setStatus(in.nextString());
					}
					else if (name.equals("expDate")){
						// expDate is read as epoch milliseconds, so 0 gives 1 January 1970 UTC;
						// any exception is ignored and the booking date is then left unset.
						try {
							Date expDate = new Date(in.nextLong());
							booking.setBookingDate(expDate);
						} catch (Exception e){}
					}
					else {
						in.skipValue();
					}
				}
				in.endObject();
				coupon.setBooking(booking);
			}
			else if (name.equals("d")){
				coupon.setLabel(in.nextString());
			}
			else if (name.equals("adv")){
				coupon.setAmount(in.nextDouble());
			}
			else if (name.equals("sponsoredAmount")) {
				coupon.setDiscount(in.nextDouble());
			}
			else if (name.equals("adjs")) {
				// The adjustment array is read by a new TransactionListAdapter and appended to the
				// order history.
				coupon.addHistory(new TransactionListAdapter().readTransactions(in));
			}
			else if (name.equals("advDesc")){
				coupon.setNotes(in.nextString());
			}
			else if (name.equals("otherAdv")){
				// Expects an array of strings, which is stored as the order's tags.
				in.beginArray();
				List<String> dishes = new ArrayList<String>();
				while (in.hasNext()){
					dishes.add(in.nextString());
				}
				in.endArray();
				coupon.setTags(dishes);
			}
			else {
				// Unknown property
				in.skipValue();
			}
		}
		in.endObject();
		return coupon;
	}
}
