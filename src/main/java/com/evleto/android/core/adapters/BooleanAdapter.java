package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import com.evleto.android.connectivity.request.BaseResponseParser;

/**
 * Accepts a JSON string or a number token and yields true only for "true" ignoring case; any other
 * text gives false.
 */
public class BooleanAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader json) throws IOException {
        // nextString also accepts unquoted numbers, but a literal JSON boolean token throws here.
        String text = json.nextString();
        boolean bool = Boolean.parseBoolean(text);
        return bool;
    }
}
