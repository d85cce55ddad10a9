package com.evleto.android.connectivity;

/**
 * Reads a whole response from the stream and returns the parsed result.
 */
public interface JsonParser {

    Object read(com.google.a.d.a_2 in) throws com.google.a.d.d_2;

}
