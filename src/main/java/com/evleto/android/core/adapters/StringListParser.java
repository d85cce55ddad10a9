/*
 * Reads a top-level JSON array into a list of strings, dropping null elements, so ["a", null, "b"]
 * yields ["a", "b"].
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;

import java.util.ArrayList;
import java.util.List;

public class StringListParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        List<String> entries = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }

            // nextString returns numbers as their text; a nested array or object throws
            // IllegalStateException.
            String val = reader.nextString();
            entries.add(val);
        }

        reader.endArray();

        return entries;
    }

}
