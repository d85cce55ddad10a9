/*
 * Reads the terms status object into a ContactInfo, storing the two version strings, the update
 * and approve flags and the message through its setters. Null values are consumed with nextNull
 * and the loop moves to the next key, while unknown keys are skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.ContactInfo;

public class TermsParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return readTerms(reader);
    }

    /**
     * A JSON null on any of these keys is consumed and the field is left unset.
     */
    private ContactInfo readTerms(JsonReader reader) throws IOException {
        reader.beginObject();
        ContactInfo terms = new ContactInfo();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if ("termsVersion".equals(field)) {
                terms.setName(reader.nextString());
            } else if ("userTermsVersion".equals(field)) {
                terms.setEmail(reader.nextString());
            } else if ("update".equals(field)) {
                // update and approve must be JSON booleans; nextBoolean throws on any other token,
                // which aborts the whole read.
                terms.setCash(reader.nextBoolean());
            } else if ("approve".equals(field)) {
                terms.setPrimary(reader.nextBoolean());
            } else if ("message".equals(field)) {
                terms.setNote(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return terms;
    }
}
