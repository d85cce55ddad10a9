/*
 * Returns the string under "pointerCode" in a response object, or null when that key is absent,
 * skipping every other key; if the key repeats, the last value wins.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;

public class PointerCodeParser extends BaseResponseParser {
    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        reader.beginObject();
        String code = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("pointerCode".equals(field)) {
                code = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return code;
    }
}
