/*
 * Reads a menu response object whose "items" and "wines" members are objects keyed by entry key.
 * Each entry is parsed with OrderJsonParser.parseMenuEntry into one shared MenuItem2 map. The same
 * calls also fill a second map of modifier groups, and both maps are returned as a Pair, items
 * first. IOExceptions propagate.
 */
package com.evleto.android.core.adapters;

import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.utils.OrderJsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MenuAdapter extends BaseResponseParser {

	private static final String logTag = MenuAdapter.class.toString();

	@Override
	protected Object readModel(JsonReader reader)
			throws IOException {
		return readMenu(reader);
	}

	private Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>> readMenu(
			JsonReader reader) throws IOException {
		String name;

		Map<String, MenuItem2> items = new HashMap<String, MenuItem2>();
		Map<String, ModifierGroup> components = new HashMap<String, ModifierGroup>();

		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			// Food entries are parsed with type 1 and wine entries with type 2.
			if ("items".equals(name))
				readItems(reader, items, components, true);
			else if ("wines".equals(name))				
				readItems(reader, items, components, false);
			else
				reader.skipValue();
		}
		reader.endObject();
		Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>> menu = new Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>>(
				items, components);
		return menu;
	}

	/**
	 * Both sections write into the same items map, so a key present under both "items" and "wines"
	 * keeps whichever entry was read last. Entries for which parseMenuEntry returns null are not
	 * stored.
	 */
	private void readItems(JsonReader reader, Map<String, MenuItem2> items,
	        Map<String, ModifierGroup> components, boolean isFood) throws IOException {
		MenuItem2 item;
		String key; 

		reader.beginObject();
		while (reader.hasNext()) {
			key = reader.nextName();
			item = isFood ? OrderJsonParser.parseMenuEntry(reader, components, 1)
					: OrderJsonParser.parseMenuEntry(reader, components, 2);
			if (item != null) {
				// The JSON member name is copied onto the item, so each value carries the key it
				// is stored under.
				item.setKey(key);
				items.put(key, item);
			}
		}
		reader.endObject();
	}

}
