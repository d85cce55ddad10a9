package com.evleto.android.core.adapters;

import com.google.a.d.a_2;
import com.google.a.d.d_2;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.ContactInfo;

public class TermsParser extends BaseResponseParser {

    @Override
    protected Object readModel(a_2 reader) throws d_2 {
        return readTerms(reader);
    }

    /**
     * None of these keys is checked for null, so a JSON null on any of them reaches a typed read.
     */
    private ContactInfo readTerms(a_2 reader) throws d_2 {
        reader.beginObject();
        ContactInfo terms = new ContactInfo();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("termsVersion".equals(field)) {
                terms.setName(reader.nextString());
            } else if ("userTermsVersion".equals(field)) {
                terms.setEmail(reader.nextString());
            } else if ("update".equals(field)) {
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
