/*
 * Base class for the JSON parsers here. parseString wraps the text in a Gson JsonReader, and
 * parseReader takes an existing reader; both hand it to the subclass's readValue. Any Exception
 * thrown while reading, including wrong-token IllegalStateExceptions, is printed and turns the
 * result into null.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.model2.Deserializer;

import java.io.IOException;
import java.io.StringReader;

public abstract class BaseJsonParser implements Deserializer {

    private final String tag = this.getClass().getSimpleName();

    @Override
    public Object parseString(String jsonContent) {
        JsonReader reader = new JsonReader(new StringReader(jsonContent));
        Object result = null;
        try {
            result = readValue(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public Object parseReader(JsonReader reader) {
        Object result = null;
        try {
            result = readValue(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Subclass hook; each implementation shown here reads one top-level object or array and
     * returns the model built from it.
     */
    abstract protected Object readValue(JsonReader reader) throws IOException;
}
