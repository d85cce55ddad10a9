/*
 * Parses a JSON value into a Properties object by handing the reader straight to
 * OrderJsonParser.parseProperties, and lets any IOException from that call reach the caller of
 * readValue.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.utils.OrderJsonParser;

import java.io.IOException;
import java.util.Properties;

public class LegacyPropertiesAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader reader)
			throws IOException {
		return readProperties(reader);
	}

	private Properties readProperties(JsonReader reader)
			throws IOException {
		return OrderJsonParser.parseProperties(reader);
	}

}
