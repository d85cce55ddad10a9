package com.evleto.android.core.adapters;

import com.google.a.d.a_2;
import com.google.a.d.d_2;
import com.evleto.android.connectivity.request.BaseResponseParser;

/**
 * Returns only pointerCode and null if it is absent; there is no null check here, so an explicit
 * JSON null reaches nextString.
 */
public class PointerCodeParser extends BaseResponseParser {
    @Override
    protected Object readModel(a_2 reader) throws d_2 {
        reader.beginObject();
        String code = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("pointerCode".equals(field)) {
                code = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return code;
    }
}
