package com.evleto.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.payment.CheckoutScreen;

import org.junit.Test;

/**
 * Rule: the minimum app version of a claimed place is compared with the padded version of
 * this build.
 */
public class AppSessionTest extends AppTest {

    @Test
    public void onlyAHigherPaddedVersionIsNewer() throws Exception {
        CoreManager.getInstance().startSession();
        // settle lets the session's startup work finish before the version is read.
        settle();
        CheckoutScreen session = CoreManager.getInstance().getSession();
        assertEquals("1.0.0.0", session.getVersion());

        // One more in the last field, 0001 against 0000, is already newer.
        assertTrue(session.checkCode("01.00.00.0001"));
        assertTrue(session.checkCode("01.10.00.0000"));
        // An equal version is not newer, and neither is a lower one or a missing (null) one.
        assertFalse(session.checkCode("01.00.00.0000"));
        assertFalse(session.checkCode("00.09.09.9999"));
        assertFalse(session.checkCode(null));
    }
}
