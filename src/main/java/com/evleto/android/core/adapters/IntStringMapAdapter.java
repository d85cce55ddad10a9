package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses an object whose keys are integers into a map of int to string.
 */
public class IntStringMapAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader reader) {
		return readMap(reader);
	}

	@Override
	public Object parseString(String input) {
		return parseMapOrEmpty(input);
	}

	public Map<Integer, String> parseMapOrEmpty(String input) {
		// The superclass may return null; callers of this method always get a map.
		Map<Integer, String> map = (Map<Integer, String>) super.parseString(input);
		return map == null ? new HashMap<Integer, String>() : map;
	}

	protected Map<Integer, String> readMap(JsonReader reader) {
		Map<Integer, String> values = new HashMap<Integer, String>();

		try {
			reader.beginObject();
			while (reader.hasNext()) {
				// A non-numeric key stops parsing; entries read before it are kept and the rest
				// are lost.
				values.put(Integer.parseInt(reader.nextName()), reader.nextString());
			}

			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return values;
	}
}
