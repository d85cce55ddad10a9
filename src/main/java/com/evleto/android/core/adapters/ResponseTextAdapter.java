/*
 * Returns the "responseText" member of a response object, or "" when the object lacks it, falling
 * back to the raw token when the body is not an object.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;

import java.io.IOException;

public class ResponseTextAdapter extends BaseResponseParser {

	@Override
	protected Object readModel(JsonReader reader)
			throws IOException {
		String name;
		String responseText = "";

		// Any exception while reading the object, including a non-object token at beginObject,
		// falls through to reading the current token as a string. If that read also fails, its
		// exception propagates.
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if ("responseText".equals(name))
					responseText = reader.nextString();
				else
					reader.skipValue();
			}
			reader.endObject();
		} catch (Exception e) {
			// the response may be a plain string instead of an object
			responseText = reader.nextString();
		}

		return responseText;
	}

}
