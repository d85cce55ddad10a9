/*
 * Reads a JSON array of location objects into a list of Location2, attaching the ItemCatalog given
 * to the constructor to each. readList delegates to readItemList, which walks the array and calls
 * readItem per element. readItem fills name, id, code and surcharge and passes the a object to
 * readAddress. readAddress seeds the address with the catalog's notes and an id from
 * CoreUtils.nextNegativeId before reading its fields. Each level catches IOException itself,
 * prints it and returns what it has built so far.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.model.Location2;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductListParser extends BaseJsonParser {

    /**
     * Catalog attached to every parsed location; readAddress dereferences it for its notes, so it
     * must be non-null whenever an a object is present.
     */
    private ItemCatalog source;

    @Override
    protected Object readValue(JsonReader reader) {
        return readList(reader);
    }

    public ProductListParser(ItemCatalog source) {
        this.source = source;
    }

    protected List<Location2> readList(JsonReader reader) {
        return readItemList(reader);
    }

    private List<Location2> readItemList(JsonReader reader) {
        // Stays null only if reading the opening bracket throws IOException; an empty array gives
        // an empty list.
        List<Location2> itemList = null;

        try {
            reader.beginArray();
            itemList = new ArrayList<>();

            while (reader.hasNext()) {
                Location2 item = readItem(reader);
                if (item != null) {
                    itemList.add(item);
                }
            }
            reader.endArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return itemList;
    }

    private Location2 readItem(JsonReader reader) {
        Location2 item = null;
        try {
            reader.beginObject();

            item = new Location2();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if (reader.peek().equals(JsonToken.NULL)) {
                    reader.skipValue();
                    continue;
                }

                if ("n".equals(name)) {
                    item.setName(reader.nextString());
                } else if ("id".equals(name)) {
                    item.setId(reader.nextString());
                } else if ("a".equals(name)) {
                    // The contact name is copied from the location name read so far, so it is only
                    // filled when n comes before a in the object.
                    Address3 address = readAddress(reader);
                    if (address != null) {
                        address.setContactName(item.getName());
                        item.setAddress(address);
                    }
                } else if ("code".equals(name)) {
                    item.setCode(reader.nextString());
                } else if ("surcharge".equals(name)) {
                    item.setSurcharge(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs after the key loop, so every returned location carries the catalog regardless of
        // which keys the object had.
        item.setSource(source);

        return item;
    }

    private Address3 readAddress(JsonReader reader) {
        Address3 address = null;
        try {
            reader.beginObject();

            address = new Address3();
            // These values are set before the key loop, so even an empty a object yields an
            // address with the catalog notes and a new flags value.
            address.setNotes(source.getNotes());
            // The value from nextNegativeId is narrowed with an int cast before being stored as
            // the flags.
            address.setFlags((int) CoreUtils.nextNegativeId());

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (reader.peek().equals(JsonToken.NULL)) {
                    reader.skipValue();
                    continue;
                }

                // Short keys are stored through the setters exactly as paired in this chain; lat
                // and long go to setAccuracy and setAltitude.
                if ("sr".equals(name)) {
                    address.setStreet(reader.nextString());

                } else if ("sNr".equals(name)) {
                    address.setCity(reader.nextString());

                } else if ("ct".equals(name)) {
                    address.setState(reader.nextString());

                } else if ("st".equals(name)) {
                    address.setZip(reader.nextString());

                } else if ("cty".equals(name)) {
                    address.setUnit(reader.nextString());

                } else if ("zip".equals(name)) {
                    address.setCountry(reader.nextString());

                } else if ("lat".equals(name)) {
                    address.setAccuracy(reader.nextDouble());

                } else if ("long".equals(name)) {
                    address.setAltitude(reader.nextDouble());

                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return address;
    }
}
