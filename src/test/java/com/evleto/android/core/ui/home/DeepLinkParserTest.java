/*
 * Checks how DeepLinkParser turns a link into a code token and how the session's code dispatcher
 * routes those tokens. Each link is passed either as an e-mail link or as a web deep link. The
 * token helper serves the pure parsing checks. The dispatch helper feeds a token to the dispatcher
 * and reports how processing ended. The dispatch test runs in order on one session, because each
 * claimed code replaces the session's primary order that the next assertion reads.
 */
package com.evleto.android.core.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleto.android.AppTest;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.action.Action;
import com.evleto.android.core.action.CodeResult;
import com.evleto.android.core.data.SavedAddress;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.payment.CheckoutScreen;

import org.junit.Test;

/**
 * Links from e-mails and deep links become the code token that is claimed, and each of the
 * app's link forms reaches its handler.
 */
public class DeepLinkParserTest extends AppTest {

    /**
     * Parses through the shared parser instance and keeps only the token, dropping any order type
     * or address the link carried.
     */
    private static String token(DeepLinkParser.LinkSource source, String link) {
        return DeepLinkParser.getInstance().parseLink(source, link).getToken();
    }

    @Test
    public void emailOpenLinkBecomesTheFixedCodeToken() {
        // The fixed token comes from the e-mail "open" path alone, so its value does not depend on
        // the link's host or query.
        assertEquals("HTTP://SHORT.EXAMPLE/--F14TFQWSRHL0", token(DeepLinkParser.LinkSource.EMAIL, "demoapp://SHORT.EXAMPLE/open"));
    }

    @Test
    public void deepLinkTokenKeepsTheUrlAndEncodesUnsafeCharacters() {
        assertEquals("HTTP://SHORT.EXAMPLE/ab%20c", token(DeepLinkParser.LinkSource.DEEP_LINK, "https://short.example/ab c"));
    }

    @Test
    public void queryPresetsTheOrderTypeAndTheTokenSkipsTheSubPath() {
        // The same parse result carries both the order type read from the query and the token.
        SavedAddress link = DeepLinkParser.getInstance()
                .parseLink(DeepLinkParser.LinkSource.EMAIL, "demoapp://SHORT.EXAMPLE/x/ab12?type=2");
        // type=2 maps through OrderType.fromValue.
        assertEquals(OrderType.fromValue(2), link.getOrderType());
        // Only the last path segment survives, upper-cased: "/x/ab12?type=2" gives "/AB12", with
        // both the "x" segment and the query dropped.
        assertEquals("HTTP://SHORT.EXAMPLE/AB12", link.getToken());
    }

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    private Object dispatch(String code) throws Exception {
        // A one-element array lets the anonymous callback hand its result out through a final
        // local.
        final Object[] outcome = new Object[1];
        // The outcome is either the Boolean "cancelled" flag from a finished run or the ErrorType
        // of a failed one, so callers compare against false or an ErrorType.
        session().getCodeDispatcher().dispatch(new CodeResult(code), null, new Action.ProcessingCallback() {
            @Override
            public void onProcessingFinished(boolean cancelled) {
                outcome[0] = cancelled;
            }

            @Override
            public void onProcessingError(ApiException e) {
                outcome[0] = e.getErrorType();
            }
        });
        // waitFor polls until one of the callbacks has stored a value; the assertion fails if
        // neither fires in time.
        assertTrue(waitFor(() -> outcome[0] != null));
        return outcome[0];
    }

    @Test
    public void linkFormsReachTheirHandlers() throws Exception {
        // The "open" link of an e-mail is the fixed code: it finishes at its handler, nothing claimed.
        assertEquals(false, dispatch(token(DeepLinkParser.LinkSource.EMAIL, "demoapp://SHORT.EXAMPLE/open?utm_source=mail")));
        // Nothing was claimed, so the session still has no primary order; this relies on no
        // earlier step in this test having set one.
        assertNull(session().getPrimaryOrder());
        // A branded build's code on the short-link host and an e-mail's app link: the table code handler claims them.
        assertEquals(false, dispatch("HTTP://SHORT.EXAMPLE/UNO-XBERG"));
        // Each claim replaces the primary order, so its location id tells which code won:
        // UNO-XBERG gives l2.
        assertEquals("l2", session().getPrimaryOrder().getLocationId());
        // The lower-case "uno-mitte" path reaches the same handler, because the e-mail token
        // upper-cases it; it switches the primary order to l1.
        assertEquals(false, dispatch(token(DeepLinkParser.LinkSource.EMAIL, "demoapp://SHORT.EXAMPLE/uno-mitte")));
        assertEquals("l1", session().getPrimaryOrder().getLocationId());
        // A web link's query presets the order; its token is the code alone.
        assertEquals(false, dispatch(token(DeepLinkParser.LinkSource.DEEP_LINK, "https://short.example/UNO-XBERG?addr=Oranienstrasse%205&type=2")));
        // Back to l2 shows that the addr and type query was not part of the token.
        assertEquals("l2", session().getPrimaryOrder().getLocationId());
        // An invitation's link reaches the join handler, which asks the server for the invitation.
        assertEquals(ErrorType.SERVER_COMMUNICATION_ERROR, dispatch(token(DeepLinkParser.LinkSource.DEEP_LINK, "https://short.example/02123456789012")));
        // A code no handler takes.
        assertEquals(ErrorType.ILLEGAL_CODE_ERROR, dispatch("HTTP://OTHER.EXAMPLE/UNO-MITTE"));
    }
}
