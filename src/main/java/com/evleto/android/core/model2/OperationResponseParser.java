/*
 * Parses a server response into a list of Operations. It walks the top-level "operations" array
 * and builds one Record per known type key. Records are grouped by their "tid" into shared
 * Operation instances. Record types come from the RecordFactory given at construction, and unknown
 * types and fields are skipped.
 */
package com.evleto.android.core.model2;

import com.google.gson.stream.JsonReader;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OperationResponseParser extends BaseResponseParser {
	
	private RecordFactory factory;
	
	public OperationResponseParser(RecordFactory factory) {
		this.factory = factory;
	}

	@Override
	protected Object readModel(JsonReader reader) throws IOException {

		// Keyed by tid, so records from different array entries can land in the same operation.
		Map<String, Operation> operations = new HashMap<>();

		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();

			if (name.equals("operations")) {
				reader.beginArray();

				while (reader.hasNext()) {
					parseOperation(reader, operations);
				}
				
				reader.endArray();
			} else {
				// Top-level fields other than "operations" are skipped whole.
				reader.skipValue();
			}
		}

		reader.endObject();

		// Order follows HashMap iteration, not the order in the response.
		return new ArrayList<>(operations.values());
	}

	// records sharing a "tid" are grouped into one operation
	private Record parseOperation(JsonReader reader, Map<String, Operation> operations) throws IOException {
		reader.beginObject();

		Record record = null;

		// Each array entry is an object whose keys are record types; an entry with several keys
		// yields several records.
		while (reader.hasNext()) {
			String type = reader.nextName();

			// A null from the factory means an unknown type, and its value is skipped whole.
			record = factory.create(type);
			
			if (record != null) {
				reader.beginObject();

				while (reader.hasNext()) {
					String name = reader.nextName();

					if (name.equals("desc")) {
						// For ParsedModel records, setId sends this string through the
						// deserializer rather than storing it.
						record.setId(reader.nextString());
					} else if (name.equals("version")) {
						record.setVersion(reader.nextInt());
					} else if (name.equals("session")) {
						record.setSession(reader.nextString());
					} else if (name.equals("createDate")) {
						record.setCreateDate(reader.nextLong());
					} else if (name.equals("tid")) {
						// A record is attached only when it has a tid; records without one are
						// built but end up in no operation and are dropped.
						String uuid = reader.nextString();

						Operation payload = operations.get(uuid);
						if (payload == null) {
							payload = new Operation();
							payload.setTransactionId(uuid);
							operations.put(uuid, payload);
						}
						
						// Fields read after tid still fill the same record object, which is
						// already in the operation.
						payload.addRecord(record);
					} else {
						reader.skipValue();
					}
				}
				
				reader.endObject();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		// Returns the last record built, or null if the last type was unknown; readModel ignores
		// this value.
		return record;
	}

}
