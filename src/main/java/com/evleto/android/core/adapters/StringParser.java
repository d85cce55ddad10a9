/*
 * Returns the response's top-level value as a string. Gson's nextString also accepts a number
 * token and returns its text, and readString is protected so subclasses can reuse it.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;

public class StringParser extends BaseResponseParser {
    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return readString(reader);
    }

    protected String readString(JsonReader reader) throws IOException{
        return reader.nextString();
    }
}
