package com.evleto.android.connectivity.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;

/**
 * The response text the HTTP loader reads goes through the Reader copy.
 */
public class IOUtilsTest {

    @Test
    public void aCopiedTextKeepsItsLines() {
        StringWriter copy = new StringWriter();
        IOUtils.copy(new StringReader("{\"a\":\n\"b\"}\r\n"), copy);
        assertEquals("{\"a\":\n\"b\"}\r\n", copy.toString());
    }
}
