package com.evleto.android.core.adapters;

import com.google.a.d.a_2;
import com.google.a.d.d_2;
import com.evleto.android.connectivity.request.BaseResponseParser;

/**
 * Parses a response whose body is a single bare JSON string rather than an object.
 */
public class StringParser extends BaseResponseParser {
    @Override
    protected Object readModel(a_2 reader) throws d_2 {
        return readString(reader);
    }

    protected String readString(a_2 reader) throws d_2{
        return reader.nextString();
    }
}
