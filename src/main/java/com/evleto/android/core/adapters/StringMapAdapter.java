package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.model.DisplayContext;

import java.io.IOException;

/**
 * Reads a flat JSON object of string values into a DisplayContext.
 */
public class StringMapAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader reader) throws IOException {
		return readMap(reader);
	}

	/**
	 * Returns null instead of throwing when the object cannot be read.
	 */
	public DisplayContext readOrNull(JsonReader reader) {
		try {
			return readMap(reader);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected DisplayContext readMap(JsonReader reader) throws IOException {
		DisplayContext values = new DisplayContext();
		
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				// A value that cannot be read as a string is logged and skipped, so one bad entry
				// does not abort the whole map.
				values.put(reader.nextName(), reader.nextString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		reader.endObject();
		return values;
	}
}
