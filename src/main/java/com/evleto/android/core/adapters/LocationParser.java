/*
 * Reads one JSON object into an Address3 by walking its keys with a Gson JsonReader and copying
 * each recognised key to one setter. Both entry points from BaseJsonParser lead to readLocation:
 * readValue lets IOException propagate, while parseReader goes through readLocationSafely, which
 * prints the stack trace and returns null on any exception. Keys whose value is JSON null, and
 * keys not listed, are consumed and skipped, so the reader stays aligned on the next name.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.core.model.Address3;

public class LocationParser extends BaseJsonParser {

    @Override
    protected Object readValue(JsonReader reader) throws IOException {
        return readLocation(reader);
    }

    @Override
    public Object parseReader(JsonReader reader) {
        return readLocationSafely(reader);
    }

    /**
     * Any Exception during reading, such as a malformed token or a string where nextInt is
     * expected, is swallowed here. The caller then gets null and never a partly filled address,
     * because the assignment only completes once readLocation returns.
     */
    public Address3 readLocationSafely(JsonReader reader) {
        Address3 location = null;

        try {
            location = readLocation(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    protected Address3 readLocation(JsonReader reader) throws IOException {
        // The reader must be at the start of an object; otherwise beginObject throws, and
        // readLocationSafely turns that into null.
        reader.beginObject();
        Address3 location = new Address3();
        while (reader.hasNext()) {
            String field = reader.nextName();
            // The null check comes before the key match so the typed next* calls below never meet
            // a NULL token, which they would reject; the field keeps its default.
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            }
            else if ("id".equals(field)) {
                // Numeric keys use nextInt or nextDouble. Gson also parses a numeric string here,
                // but a non-numeric value throws and aborts the whole object.
                location.setLatitudeBits(reader.nextInt());
            } else if ("s".equals(field)) {
                location.setStreet(reader.nextString());
            } else if ("sNr".equals(field)) {
                location.setCity(reader.nextString());
            } else if ("c".equals(field)) {
                location.setState(reader.nextString());
            } else if ("z".equals(field)) {
                location.setCountry(reader.nextString());
            } else if ("co".equals(field)) {
                location.setUnit(reader.nextString());
            } else if ("origlt".equals(field)) {
                location.setLatitude(reader.nextDouble());
            } else if ("origlg".equals(field)) {
                location.setLongitude(reader.nextDouble());
            } else if ("lt".equals(field)) {
                location.setAccuracy(reader.nextDouble());
            } else if ("lg".equals(field)) {
                location.setAltitude(reader.nextDouble());
            } else if ("bn".equals(field)) {
                location.setContactName(reader.nextString());
            } else if ("ap".equals(field)) {
                location.setLabel(reader.nextString());
            } else if ("fl".equals(field)) {
                location.setInstructions(reader.nextString());
            } else if ("oi".equals(field)) {
                location.setPhoneNumber(reader.nextString());
            } else if ("ct".equals(field)) {
                location.setPlaceId(reader.nextString());
            } else if ("rg".equals(field)) {
                location.setSuite(reader.nextString());
            } else if ("st".equals(field)) {
                location.setZip(reader.nextString());
            } else if ("flags".equals(field)) {
                location.setType(reader.nextInt());
            } else {
                // Unknown keys are skipped whole, nested objects or arrays included, so extra
                // server fields do not break parsing.
                reader.skipValue();
            }
        }
        // endObject consumes the closing brace, so a caller reading an enclosing array or object
        // continues at the right token.
        reader.endObject();
        return location;
    }
}
