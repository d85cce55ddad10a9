/*
 * Reads the response body as a string token and parses it with Double.parseDouble, which throws
 * for non-numeric text.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;

import java.io.IOException;

public class DoubleAdapter extends BaseResponseParser {

	@Override
	protected Object readModel(JsonReader in) throws IOException {
		return Double.parseDouble(in.nextString());
	}

}
