/*
 * Writes each key of a DisplayContext with its value into one flat JSON object and returns the
 * text.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.model.DisplayContext;

import java.io.IOException;
import java.io.StringWriter;

public class JsonEncoder {

  public String toJson(DisplayContext context) {
    StringWriter sink = new StringWriter();
    JsonWriter writer = new JsonWriter(sink);
    try {
      writer.beginObject();
      for (String key : context.getKeys()) {
        writer.name(key).value(context.getValue(key));
      }
      writer.endObject();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    // If writing fails, the stack trace is printed and whatever text was already buffered is
    // returned.
    return sink.toString();
  }

}
