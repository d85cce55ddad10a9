/*
 * Serializes availability windows to JSON array text with Gson's streaming JsonWriter, one object
 * per window holding flags, start, end and the two messages; unset days come out as empty strings.
 */
package com.evleto.android.core.model;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;

public class AvailabilityJsonWriter {

    public String toJson(Collection<Availability> windows) {
        // Output collects in a StringWriter, so when an IOException is printed, whatever was
        // written before it is still returned.
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);

        try {
            jsonWriter.beginArray();
            for (Availability window : windows) {
                writeWindow(window, jsonWriter);
            }
            jsonWriter.endArray();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Can be called on its own, but the writer must be where a value may go, such as inside an
     * open array.
     */
    public void writeWindow(Availability window, JsonWriter writer) {
        try {
            writer.beginObject()
                    .name("flags").value(window.getFlags())
                    .name("start").value(window.getStartText())
                    .name("end").value(window.getEndText())
                    .name("locMsg").value(window.getLocMsg())
                    .name("msg").value(window.getMsg())
                    .endObject();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
