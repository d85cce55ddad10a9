/*
 * Parses a JSON array of time-slot objects into a list of Availability. parseString goes through
 * getTimeSlots, which calls the inherited parseString and replaces a null result with an empty
 * list, so neither public method returns null.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.Availability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimeSlotListAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader reader) {
		return parseTimeSlots(reader);
	}
	
	@Override
	public Object parseString(String jsonString) {
		return getTimeSlots(jsonString);
	}
	
	public List<Availability> getTimeSlots(String jsonString) {
		List<Availability> result = (List<Availability>)super.parseString(jsonString);
		if (result == null) {
			result = new ArrayList<Availability>();
		}
		return result;
	}
	
	protected List<Availability> parseTimeSlots(JsonReader reader) {
		List<Availability> listOfAvailabilities = new ArrayList<Availability>();
		Availability availability;
		try {
			// An IOException prints its stack trace and returns the slots finished so far. A
			// failure inside the third object returns the first two, because each Availability is
			// added only after its endObject.
			reader.beginArray();
			while (reader.hasNext()) {
				availability = new Availability();
				reader.beginObject();
				while (reader.hasNext()) {
					String key = reader.nextName();
					// Null values are skipped, so that field keeps its Availability default; every
					// object is added even if none of its keys match.
					if (reader.peek().equals(JsonToken.NULL)) {
						reader.skipValue();
					}
					else if ("flags".equals(key)) {
						int nounVar = reader.nextInt();
						availability.setFlags(nounVar);
					} else if ("start".equals(key)) {
						String nounVar = reader.nextString();
						availability.setStart(nounVar);
					} else if ("end".equals(key)) {
						String nounVar = reader.nextString();
						availability.setEnd(nounVar);
					} else if ("locMsg".equals(key)) {
						String nounVar = reader.nextString();
						availability.setLocMsg(nounVar);
					} else if ("msg".equals(key)) {
						String nounVar = reader.nextString();
						availability.setMsg(nounVar);
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				listOfAvailabilities.add(availability);
			}
			reader.endArray();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return listOfAvailabilities;
	}
	
}
