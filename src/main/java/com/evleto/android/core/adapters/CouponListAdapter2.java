/*
 * Parses a JSON array of coupon objects into a list of Order3, each with a Booking built from its
 * nested "coupon" object. readValue points the BaseJsonParser flow at readCoupons, which calls
 * readCoupon once per element. DiscountsAdapter also calls readCoupons directly on its own reader.
 * The key mapping is close to CouponAdapter, but this version reads "couponCode" and "dinerId" and
 * lets date errors propagate.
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

public class CouponListAdapter2 extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader in) throws IOException {
		return readCoupons(in);
	}

	/**
	 * Reads the whole array and returns an empty list for []; the caller must leave the reader
	 * positioned at the array start.
	 */
	protected List<Order3> readCoupons(JsonReader in) throws IOException{
		List<Order3> list = new ArrayList<Order3>();
		in.beginArray();
		while (in.hasNext()){
			Order3 coupon = (Order3) readCoupon(in);
			// readCoupon always returns a new object, so this check never drops an element.
			if (coupon != null)
				list.add(coupon);
		}
		in.endArray();
		return list;	
	}

	private Order3 readCoupon(JsonReader in) throws IOException{
		String name = null;
		in.beginObject();
		Order3 coupon = new Order3();

		while (in.hasNext()) {
			name = in.nextName();
			// A null value is consumed so the typed next* calls below never get a JSON null.
			if (in.peek() == JsonToken.NULL) {
				in.skipValue();
				continue;
			}
			if (name.equals("couponCode")){
				coupon.setId(in.nextString());
			}
			else if (name.equals("couponId")){
				// Not used
				in.skipValue();
			}
			else if (name.equals("coupon")){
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
						// No try/catch here, unlike CouponAdapter, so a non-numeric expDate throws
						// out of the whole list parse.
						Date expDate = new Date(in.nextLong());
						booking.setBookingDate(expDate);
					}
					else if (name.equals("flags")){
						// Not used
						in.skipValue();
					}
					else {
						// Unknown property
						in.skipValue();
					}
				}
				in.endObject();
				coupon.setBooking(booking);
			}
			else if (name.equals("dinerId")){
				// The diner id is stored in the order's label field.
				coupon.setLabel(in.nextString());
			}
			else if (name.equals("adv")){
				coupon.setAmount(in.nextDouble());
			}
			else if (name.equals("advDesc")){
				coupon.setNotes(in.nextString());
			}
			else if (name.equals("adjs")) {
				// Adjustments are parsed by TransactionListAdapter and appended to the order
				// history.
				coupon.addHistory(new TransactionListAdapter().readTransactions(in));
			}
			else if (name.equals("sponsoredAmount")) {
				coupon.setDiscount(in.nextDouble());
			}
			else if (name.equals("otherAdv")){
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
