/*
 * Parses a JSON array of restaurant objects into a list, reusing one RestaurantAdapter for every
 * element; an empty array gives an empty list and IOExceptions propagate.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Restaurant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RestaurantListAdapter extends BaseResponseParser {

	@Override
	protected Object readModel(JsonReader reader) throws IOException {
		return readRestaurants(reader);
	}

	private List<Restaurant> readRestaurants(JsonReader reader) throws IOException {
		List<Restaurant> places = new ArrayList<Restaurant>();
		Restaurant place;

		// A single instance is reused because RestaurantAdapter keeps no fields between
		// readRestaurant calls.
		RestaurantAdapter parser = new RestaurantAdapter();
		reader.beginArray();
		while (reader.hasNext()) {
			place = parser.readRestaurant(reader);
			if (place != null)
				places.add(place);
		}
		reader.endArray();

		return places;
	}

}
