/*
 * Reads a JSON object of option sets into a map. Each property name is passed through
 * CoreUtils.takeBeforeDoubleSemicolon, its value is parsed by OrderJsonParser.parseOptionSet, and
 * the resulting ModifierGroup is stored under that name with its key set to match. Null values and
 * null parse results are left out.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.OrderJsonParser;

import java.util.HashMap;
import java.util.Map;

public class ItemMapParser extends BaseJsonParser {

    private static final String TAG = ItemMapParser.class.toString();

    @Override
    protected Object readValue(JsonReader reader) throws IOException {
        return readMap(reader);
    }

    private Map<String, ModifierGroup> readMap(JsonReader reader) throws IOException {

        reader.beginObject();

        Map<String, ModifierGroup> items = new HashMap<>();

        while (reader.hasNext()) {
            String name = reader.nextName();
            name = CoreUtils.takeBeforeDoubleSemicolon(name);

            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }

            ModifierGroup item = OrderJsonParser.parseOptionSet(reader);
            if (item != null) {

                item.setKey(name);

                // If two raw keys give the same name after takeBeforeDoubleSemicolon, the later
                // group replaces the earlier one.
                items.put(name, item);
            }
        }
        reader.endObject();

        return items;
    }
}
