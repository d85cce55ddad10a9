/*
 * Parses a venue object into an ItemCatalog that is tagged with the dinerId given at construction.
 * It reads id, name, currency, timezone and a nested locations list, skipping nulls and unknown
 * keys. readModel is the BaseResponseParser hook, and readVenue is public so it can also be called
 * directly on an open reader.
 */
package com.evleto.android.core.adapters;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.model.Location2;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.util.List;

public class VenueAdapter extends BaseResponseParser {

	/**
	 * Copied onto every ItemCatalog this adapter builds, before any JSON is read.
	 */
	public String dinerId;
	
    public VenueAdapter(String dinerId){
        this.dinerId = dinerId;
    }
	
	@Override
	protected Object readModel(JsonReader in) throws IOException {
		return readVenue(in);
	}

	public ItemCatalog readVenue(JsonReader in) throws IOException{
		String label = null;
		ItemCatalog venue = new ItemCatalog();
		venue.setDinerId(dinerId);

		in.beginObject();
		while (in.hasNext()) {
			label = in.nextName();
			if (in.peek() == JsonToken.NULL) {
				in.skipValue();
				continue;
			}
			if (label.equals("id")) {
				venue.setId(in.nextString());
			}
			else if (label.equals("name")) {
				venue.setName(in.nextString());
			}
			else if (label.equals("currency")) {
				venue.setCurrency(new Currency(in.nextString()));
			}
			else if (label.equals("timezone")){
				// An empty timezone string is skipped and the venue keeps its default time zone;
				// otherwise CoreUtils.resolveTimeZone converts the string.
				String tzString = in.nextString();
				if (!TextUtils.isEmpty(tzString))
					venue.setTimeZone(CoreUtils.resolveTimeZone(tzString));
			}
			else if (label.equals("locations")) {
				// Locations are read by a ProductListParser that receives the venue being built; a
				// null result leaves the venue's locations unchanged.
				List<Location2> locations = new ProductListParser(venue).readList(in);
				if (locations != null)
					venue.setLocations(locations);
			}
			else {
				// Unknown property
				in.skipValue();
			}
		}
		in.endObject();
		
		return venue;
	}
}
