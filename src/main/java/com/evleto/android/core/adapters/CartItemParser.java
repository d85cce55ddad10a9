/*
 * Reads one cart line object into an OrderItemRef. replacingItemId becomes its label. An entry or
 * wine object is parsed with the inherited parseEntry or parseWine, tagged with the matching
 * MenuItem2 entry type and set as the item. Null-valued and unknown keys are skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.core.model.ExtendedSettings;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.OrderItemRef;

public class CartItemParser extends MenuSectionAdapter {

    @Override
    protected Object readValue(JsonReader reader) throws IOException {
        return parseSection(reader);
    }

    private OrderItemRef parseSection(JsonReader reader) throws IOException {

        OrderItemRef itemRef = new OrderItemRef();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            // Null values are consumed here so the typed next* reads below never meet a NULL
            // token, which Gson rejects with IllegalStateException.
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }

            if ("replacingItemId".equals(name)) {
                itemRef.setLabel(reader.nextString());
            } else if ("entry".equals(name)) {
                MenuItem2 menuItem = parseEntry(reader);
                menuItem.setEntryType(MenuItem2.EntryType.ENTRY);
                itemRef.setItem(menuItem);
            } else if ("wine".equals(name)) {
                ExtendedSettings w = parseWine(reader);
                w.setEntryType(MenuItem2.EntryType.WINE);
                itemRef.setItem(w);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return itemRef;
    }

}
