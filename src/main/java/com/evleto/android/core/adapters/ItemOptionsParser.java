/*
 * Reads a response shaped as one named object of string values into a DisplayContext. The outer
 * property name is ignored, and each inner value is stored under its key after
 * CoreUtils.cleanHashSeparators. Null values are skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.utils.CoreUtils;

public class ItemOptionsParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        DisplayContext displayCtx = new DisplayContext();
        reader.beginObject();

        // the outer object holds a single named object with the entries
        reader.nextName();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }

            // Each non-null inner value must be a string or number, since nextString also returns
            // numbers as text; an object or array here throws.
            String val = reader.nextString();
            displayCtx.put(CoreUtils.cleanHashSeparators(name), val);
        }

        reader.endObject();
        reader.endObject();

        return displayCtx;
    }

}
