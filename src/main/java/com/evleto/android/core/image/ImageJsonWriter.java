/*
 * Writes a collection of ItemImage objects as a JSON array of objects with miId and img keys,
 * adding subId only when one is set. Each image's IOException is caught on its own, and the text
 * written so far is returned.
 */
package com.evleto.android.core.image;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;

public class ImageJsonWriter {

    public String toJson(Collection<ItemImage> images){
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        try {
            writer.beginArray();
            for(ItemImage item: images) {
                writeImage(item, writer);
            }
            writer.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    private void writeImage(ItemImage item, JsonWriter writer) {
        try {
            writer.beginObject();
            writer.name("miId").value(item.getMiId());
            writer.name("img").value(item.getImage());

            // Only a null sub id is left out; an empty one is still written as an empty string.
            if(item.getSubId() != null)
                writer.name("subId").value(item.getSubId());

            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
