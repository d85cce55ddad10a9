/*
 * Percent-encodes a link with Uri.encode, passing the URL separators as allowed characters so only
 * other characters change; for example, a space becomes %20.
 */
package com.evleto.android.core.utils;

import android.net.Uri;

/**
 * Helpers for links handed to the code router.
 */
public class LinkUtils {

    private LinkUtils() {}

    /**
     * Percent-encodes the characters of the link that are not allowed in a URL, keeping its
     * structure (scheme, host and path separators) as it is.
     */
    public static String encode(String link) {
        return Uri.encode(link, ":/?&=#-._~");
    }
}
