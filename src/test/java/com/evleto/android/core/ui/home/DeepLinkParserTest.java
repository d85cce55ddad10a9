package com.evleto.android.core.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleto.android.core.data.SavedAddress;
import com.evleto.android.core.model.OrderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11: links from e-mails and deep links become the code token that is claimed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkParserTest {

    @Test
    public void emailOpenLinkBecomesTheFixedCodeToken() {
        SavedAddress link = DeepLinkParser.getInstance()
                .parseLink(DeepLinkParser.LinkSource.EMAIL, "demoapp://SHORT.EXAMPLE/open");
        assertEquals("HTTP://SHORT.EXAMPLE/--F14TFQWSRHL0", link.getToken());
    }

    @Test
    public void deepLinkTokenKeepsTheUrlAndEncodesUnsafeCharacters() {
        SavedAddress link = DeepLinkParser.getInstance()
                .parseLink(DeepLinkParser.LinkSource.DEEP_LINK, "https://short.example/ab c");
        assertEquals("HTTP://SHORT.EXAMPLE/ab%20c", link.getToken());
    }

    @Test
    public void queryPresetsTheOrderTypeAndTheTokenSkipsTheSubPath() {
        SavedAddress link = DeepLinkParser.getInstance()
                .parseLink(DeepLinkParser.LinkSource.EMAIL, "demoapp://SHORT.EXAMPLE/x/ab12?type=2");
        assertEquals(OrderType.fromValue(2), link.getOrderType());
        assertTrue(link.getToken().startsWith("HTTP://SHORT.EXAMPLE/AB12"));
    }
}
