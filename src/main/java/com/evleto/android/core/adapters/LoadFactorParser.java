/*
 * Collects the elements of the load array in a response object into a list of Measurement. Each
 * element's bucket becomes its count and capacity its value. Null values and other keys are
 * skipped at both levels.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.Measurement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoadFactorParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) {
        // Created before parsing, so after an IOException, which is caught and printed below, the
        // method still returns a list holding the measurements completed before the failure.
        List<Measurement> measurements = new ArrayList<>();

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek().equals(JsonToken.NULL)) {
                    reader.skipValue();
                    continue;
                }

                if ("load".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();

                        // Keys missing or null in the element leave whatever values a new
                        // Measurement starts with.
                        Measurement m = new Measurement();

                        while (reader.hasNext()) {
                            name = reader.nextName();

                            if (reader.peek().equals(JsonToken.NULL)) {
                                reader.skipValue();
                                continue;
                            }

                            if ("bucket".equals(name)) {
                                m.count = reader.nextInt();
                            } else if ("capacity".equals(name)) {
                                m.value = reader.nextDouble();
                            } else {
                                reader.skipValue();
                            }
                        }

                        reader.endObject();
                        // Every array element adds one measurement, even one with neither bucket
                        // nor capacity; a repeated load key appends to the same list.
                        measurements.add(m);
                    }
                    reader.endArray();

                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return measurements;
    }
}
