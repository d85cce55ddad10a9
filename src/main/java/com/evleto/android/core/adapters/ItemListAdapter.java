/*
 * Reads a JSON array of zone objects into DeliveryZone instances. parseItem buffers every
 * recognised field in locals while scanning an object and applies them only after the object is
 * closed. This is needed because the DeliveryZone itself is created from the "i" string, which may
 * come after the other keys. Elements whose "i" is absent or null, or for which DeliveryZone.parse
 * returns null, yield null and are left out of the list.
 */
package com.evleto.android.core.adapters;

import static com.google.gson.stream.JsonToken.NULL;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Shape2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Used fields :
 * <ol>
 * <li>id
 * <li>dan
 * <li>d:description
 * <li>i
 * <li>flags
 * <li>minDel
 * <li>shape
 * </ol>
 * </p>
 */
public class ItemListAdapter extends BaseJsonParser {

    @Override
    protected Object readValue(JsonReader jReader) {
        return readList(jReader);
    }

    /**
     * Overridable entry point that currently just delegates to parseList.
     */
    protected List<DeliveryZone> readList(JsonReader reader) {
        return parseList(reader);
    }

    /**
     * Reads a JSON array of items; items without an "i" field are skipped.
     */
    private List<DeliveryZone> parseList(JsonReader reader) {
        // Stays null when beginArray throws an IOException, so this method can return null as well
        // as a partial list.
        List<DeliveryZone> list = null;

        try {
            reader.beginArray();
            list = new ArrayList<DeliveryZone>();
            while (reader.hasNext()) {
                DeliveryZone item = parseItem(reader);
                // Items that produced no zone are dropped, so the list can be shorter than the
                // JSON array.
                if (item != null) {
                    list.add(item);
                }
            }
            reader.endArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Reads a single item object.
     * 
     * @return the item, or null when the "i" field is missing
     */
    private DeliveryZone parseItem(JsonReader jReader) throws IOException {
        jReader.beginObject();
        DeliveryZone result = null;
        String name = null;
        String color = null;
        String description = null;
        Shape2 shape = null;
        // Defaults used when a key is missing or null: flags becomes 0 and the fee 0.
        int flags = 0;
        float deliveryOrderFee = 0;

        while (jReader.hasNext()) {
            final String fieldName = jReader.nextName();
            if (jReader.peek().equals(NULL)) {
                jReader.skipValue();
                continue;
            }
            if ("id".equals(fieldName)) {
                name = jReader.nextString();
            } else if ("dan".equals(fieldName)) {
                color = jReader.nextString();
            } else if ("d".equals(fieldName)) {
                description = jReader.nextString();
            } else if ("i".equals(fieldName)) {
                // If "i" occurs more than once, the last value wins and any zone built from an
                // earlier one is discarded.
                result = DeliveryZone.parse(jReader.nextString());
            } else if ("shape".equals(fieldName)) {
                shape = Shape2.fromString(jReader.nextString());
            } else if ("flags".equals(fieldName)) {
                flags = jReader.nextInt();
            } else if ("minDel".equals(fieldName)) {
                // minDel is read as a double and narrowed to float. For example, 12.5 is kept
                // exactly as 12.5f.
                deliveryOrderFee = (float) jReader.nextDouble();
            } else {
                jReader.skipValue();
            }
        }
        jReader.endObject();
        // Buffered fields are applied only when a zone exists. "id" becomes the name, "dan" the
        // color and "d" the label.
        if (result != null) {
            result.setName(name);
            result.setColor(color);
            result.setLabel(description);
            result.setShape(shape);
            // The "flags" integer is stored as the zone's estimated minutes.
            result.setEstimatedMinutes(flags);
            result.setDeliveryFee(deliveryOrderFee);
        }
        return result;
    }

}
