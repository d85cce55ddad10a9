/*
 * Turns order-line JSON into OrderLine objects, either one object or an array of them depending on
 * the flag given to the constructor. parseItem maps short keys onto the line and wraps the "d" and
 * "e" ids in UserAccount and DeferredRef objects. parseOptionSets reads the "os" map into
 * Selection objects. A line whose "fbc" value is true is fully read and then discarded.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.ref.DeferredRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CartItemAdapter extends BaseJsonParser {

	private static final String tag = CartItemAdapter.class.toString();
	
	private boolean asList;
	
	public CartItemAdapter(boolean isList) {
		asList = isList;
	}
	
	@Override
	protected Object readValue(JsonReader reader) throws IOException {
		// In single mode readValue returns null for a line carrying "fbc": true, while list mode
		// filters such lines out of the returned list.
		if (asList) {
			return parseList(reader);
		} else {
			return parseItem(reader);
		}
	}
	
	private List<OrderLine> parseList(JsonReader reader) throws IOException {
		List<OrderLine> list = new ArrayList<OrderLine>();
		reader.beginArray();
		while (reader.hasNext()) {
			OrderLine line = parseItem(reader);
			if (line != null) {
				list.add(line);
			}
		}
		reader.endArray();
		return list;
	}
	
	private OrderLine parseItem(JsonReader reader) throws IOException {
		OrderLine line = new OrderLine();
		reader.beginObject();
		boolean impliedEntry = false;
		while (reader.hasNext()) {
			String key = reader.nextName();
			// Any key whose value is JSON null is skipped before dispatch, so that field keeps its
			// OrderLine default.
			if (reader.peek().equals(JsonToken.NULL)) {
				reader.skipValue();
			}
			else if (key.equals("s")) {
				line.setQuantity(reader.nextInt());
			} else if (key.equals("d")) {
				String groupId = reader.nextString();
				line.setTier(new UserAccount(groupId));
			} else if (key.equals("e")) {
				line.setLineItem(new DeferredRef(reader.nextString(), MenuItemLookup.getInstance()));
			} else if (key.equals("i")) {
				line.setNote(reader.nextString());
			} else if (key.equals("qty")) {
				line.setCount(reader.nextInt());
			} else if (key.equals("os")) {
				parseOptionSets(line, reader);
			} else if (key.equals("fbc")) {
				impliedEntry = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// lines flagged with "fbc" are dropped
		if (!impliedEntry) {
			return line;
		} else {
			return null;
		}
	}
	
	/**
	 * Each name in the "os" object becomes one Selection holding that array's ints in order, e.g.
	 * {"12":[3,5]} adds Selection "12" with 3 then 5; an empty array still adds an empty
	 * Selection.
	 */
	private void parseOptionSets(OrderLine line, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			Selection selection = new Selection(key, TranslationResolver.getInstance());
			// value should be an json array as well
			reader.beginArray();
			while (reader.hasNext()) {
				int id = reader.nextInt();
				selection.addSelection(id);
			}
			reader.endArray();
			line.addSelection(selection);
		}
		reader.endObject();
	}
	
}
