/*
 * Reads a promotion JSON object into a Venue, using the Venue's fields and its nested VenueInfo
 * and StringPair to carry promotion data. parsePromotion handles the top-level keys and the inline
 * "announcement" object, and hands "discountStep" to parseDiscountStep. At every level a JSON null
 * value is skipped before any key is matched.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.StringPair;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.model.Venue.VenueInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends BaseResponseParser {

	@Override
	protected Object readModel(JsonReader reader) throws IOException {
		return readPromotion(reader);
	}
	
	/**
	 * Protected entry point that returns parsePromotion's result unchanged.
	 */
	protected Venue readPromotion(JsonReader reader) throws IOException {
		Venue promotion = parsePromotion(reader);
		return promotion;
	}
	
	private Venue parsePromotion(JsonReader reader) throws IOException {
		reader.beginObject();
		Venue foil = new Venue();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (reader.peek().equals(JsonToken.NULL)) {
				reader.skipValue();
			}
			else if ("id".equals(key)) {
				foil.setName(reader.nextString());
			} else if ("title".equals(key)) {
				foil.setAddress(reader.nextString());
			} else if ("details".equals(key)) {
				foil.setPhone(reader.nextString());
			} else if ("imageURL".equals(key)) {
				foil.setImageBase(reader.nextString());
			} else if ("flags".equals(key)) {
				foil.setServiceMask(reader.nextInt());
			} else if ("discountStep".equals(key)) {
				VenueInfo info = parseDiscountStep(reader);
				foil.setInfo(info);
			} else if ("serviceTypes".equals(key)) {
				// Only types accepted by Venue.isKnownOrderType are kept, so ["a","b"] with only
				// "a" known yields ["a"]; an empty or fully unknown array still sets an empty
				// list.
				List<String> serviceTypes = new ArrayList<String>();
				reader.beginArray();
				while (reader.hasNext()) {
					String type = reader.nextString();
					if (Venue.isKnownOrderType(type)) {
						serviceTypes.add(type);
					}
				}
				reader.endArray();
				foil.setAllowedOrderTypes(serviceTypes);
			} else if ("announcement".equals(key)) {
				// The outer key variable is reused for the inner names, which causes no harm
				// because the outer key is not read again after this branch.
				StringPair schedule = new StringPair();
				reader.beginObject();
				while (reader.hasNext()) {
					key = reader.nextName();
					if (reader.peek().equals(JsonToken.NULL)) {
						reader.skipValue();
					}
					else if ("msg".equals(key)) {
						schedule.setFirst(reader.nextString());
					} else if ("url".equals(key)) {
						schedule.setSecond(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				// A StringPair is set even when the announcement object is empty, leaving both
				// parts unset.
				foil.setSchedule(schedule);
			} else {
				// skip all unknown elements
				reader.skipValue();
			}
		}
		reader.endObject();
		return foil;
	}

	/**
	 * Maps the seven discount-step text keys one-to-one onto VenueInfo setters; unknown keys and
	 * null values are skipped.
	 */
	private VenueInfo parseDiscountStep(JsonReader reader) throws IOException {
		reader.beginObject();
		VenueInfo info = new VenueInfo();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (reader.peek().equals(JsonToken.NULL)) {
				reader.skipValue();
			}
			else if ("title".equals(key)) {
				info.setStreet(reader.nextString());
			} else if ("subtitle".equals(key)) {
				info.setUnit(reader.nextString());
			} else if ("action".equals(key)) {
				info.setCity(reader.nextString());
			} else if ("footer".equals(key)) {
				info.setState(reader.nextString());
			} else if ("footerAction".equals(key)) {
				info.setZip(reader.nextString());
			} else if ("footerActionUrl".equals(key)) {
				info.setCountry(reader.nextString());
			} else if ("removedLocations".equals(key)) {
				info.setZipPrefix(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return info;
	}
	
}
