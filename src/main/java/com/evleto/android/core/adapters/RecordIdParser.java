/*
 * Reads an object and returns a UserAccount built from its "id" string, or null when "id" is
 * missing or JSON null; other keys are skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.core.model.UserAccount;

public class RecordIdParser extends BaseJsonParser {

    @Override
    protected Object readValue(JsonReader reader) throws IOException {
        return readRecordId(reader);
    }

    private UserAccount readRecordId(JsonReader reader) throws IOException {
        reader.beginObject();
        UserAccount account = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            } else if ("id".equals(field)) {
                // A repeated "id" builds a new account that replaces the earlier one.
                account = new UserAccount(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return account;
    }
}
