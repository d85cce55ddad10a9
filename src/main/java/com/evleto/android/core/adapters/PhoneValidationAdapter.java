/*
 * Reads a phone validation response and returns Properties holding "phoneNo" and/or "intPhoneNo"
 * under those same key names. It returns null when no number was kept. IOExceptions propagate.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;

import java.io.IOException;
import java.util.Properties;

public class PhoneValidationAdapter extends BaseResponseParser {

	@Override
	protected Object readModel(JsonReader reader)
			throws IOException {
		return readPhoneProperties(reader);
	}

	private Properties readPhoneProperties(JsonReader reader) throws IOException {
		String name;
		Properties props = null;
		
		// The flag is checked as each number arrives, so member order matters. For example,
		// {"phoneNo":"x","validated":true} skips the number and returns null, while the reverse
		// order keeps it.
		boolean validated = false;

		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();

			if("validated".equals(name)) {
				validated = reader.nextBoolean();
			}
			else if("phoneNo".equals(name) || "intPhoneNo".equals(name)){
				// phone numbers are only kept once validation has been reported
				if(validated){
					if(props==null)
						props = new Properties();
					props.setProperty(name, reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			
			else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return props;
	}
}
