/*
 * Checks CodeUtils and StringCodec on sample inputs, each assertion a case with its expected
 * answer. The host and path examples pin which links count as the platform's own and what remains
 * of a link once it is reduced to its code.
 */
package com.evleto.android.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The claimed codes as the app handles them: the platform's own table links, the code in a link,
 * and the table pointer the server sends URL-encoded.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeRulesTest {

    @Test
    public void platformLinksAreResolvedByTheServerAndReduceToTheirCode() {
        // Leading whitespace and a lowercase qr.example host still count as a platform link, while
        // the short.example host does not.
        assertTrue(CodeUtils.isHipdinCode(" http://qr.example/Ab12"));
        assertFalse(CodeUtils.isHipdinCode("HTTP://SHORT.EXAMPLE/Ab12"));

        // An upper-case host with a trailing slash still reduces to its last path segment; text
        // that is not a link comes back unchanged.
        assertEquals("Ab12", CodeUtils.parseCode("HTTP://QR.EXAMPLE/Ab12/"));
        assertEquals("UNO-MITTE", CodeUtils.parseCode("UNO-MITTE"));
    }

    @Test
    public void tablePointerIsUrlDecodedAndMalformedTextKeptAsSent() {
        assertEquals("Table 4/B", StringCodec.decode("Table%204%2FB"));
        // A lone percent sign can't be decoded, so the text is returned exactly as sent.
        assertEquals("100%", StringCodec.decode("100%"));
    }
}
