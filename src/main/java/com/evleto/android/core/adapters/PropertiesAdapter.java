/*
 * Parses a response body into Properties through OrderJsonParser.parseProperties, the same
 * conversion LegacyPropertiesAdapter performs, but as a BaseResponseParser model reader;
 * IOExceptions propagate.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.utils.OrderJsonParser;

import java.io.IOException;
import java.util.Properties;

public class PropertiesAdapter extends BaseResponseParser {

	@Override
	protected Object readModel(JsonReader reader)
			throws IOException {
		return readProperties(reader);
	}

	private Properties readProperties(JsonReader reader)
			throws IOException {
		return OrderJsonParser.parseProperties(reader);
	}

}
