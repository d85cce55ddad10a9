package com.evleto.android.core.adapters;

import com.google.a.d.a_2;
import com.google.a.d.b_2;
import com.google.a.d.d_2;
import com.evleto.android.core.model.UserAccount;

public class RecordIdParser extends BaseJsonParser {

    @Override
    protected Object readValue(a_2 reader) throws d_2 {
        return readRecordId(reader);
    }

    /**
     * Returns null when no non-null id key appears; if id repeats, the last one wins.
     */
    private UserAccount readRecordId(a_2 reader) throws d_2 {
        reader.beginObject();
        UserAccount account = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(b_2.NULL)) {
                reader.skipValue();
            } else if ("id".equals(field)) {
                account = new UserAccount(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return account;
    }
}
