/*
 * Reads one value from a Gson streaming reader and returns it untyped.
 */
package com.evleto.android.connectivity;

public interface JsonParser {

    Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException;

}
