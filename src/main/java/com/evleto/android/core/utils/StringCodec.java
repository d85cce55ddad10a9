/*
 * Decodes URL-encoded server values with URLDecoder in UTF-8, so "a%20b" and "a+b" both give "a
 * b".
 */
package com.evleto.android.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Transport form of the values the server sends URL-encoded (the table pointer of Rest/getPointer).
 */
public class StringCodec {

    private StringCodec() {}

    /**
     * URL-decodes the value (UTF-8); a null value stays null and malformed text is returned as
     * given.
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
