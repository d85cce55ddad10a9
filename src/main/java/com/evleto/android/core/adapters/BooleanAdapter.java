package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import com.evleto.android.connectivity.request.BaseResponseParser;

/**
 * Accepts a JSON boolean, string or number token; text yields true only for "true" ignoring case,
 * and any other text gives false.
 */
public class BooleanAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader json) throws IOException {
        // nextString also accepts unquoted numbers; a literal JSON boolean token is read directly.
        if (json.peek() == JsonToken.BOOLEAN) {
            return json.nextBoolean();
        }
        String text = json.nextString();
        boolean bool = Boolean.parseBoolean(text);
        return bool;
    }
}
