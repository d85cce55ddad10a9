/*
 * Checks CardValidator2's rules under Robolectric: a card number must pass both its type and its
 * checksum, and an expiry is accepted for the current month but not the previous one.
 */
package com.evleto.android.core.format;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The card form's checks: the number's type and checksum, and an expiry no earlier than this month.
 */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    @Test
    public void numberNeedsItsTypeAndChecksum() {
        // Changing only the last digit breaks the checksum, and dropping one digit breaks the
        // length, so both numbers are refused.
        assertTrue(CardValidator2.isValidCardNumber("4111111111111111"));
        assertFalse(CardValidator2.isValidCardNumber("4111111111111112"));
        assertFalse(CardValidator2.isValidCardNumber("411111111111111"));
    }

    @Test
    public void cardOfThisMonthIsValidAndOfLastMonthIsNot() {
        Calendar now = ServiceHours.getInstance().getNowCalendar();
        // The year is passed as two digits, the current year minus 2000, and the month as 1 to 12,
        // which is why the first check adds one to Calendar.MONTH.
        String year = String.valueOf(now.get(Calendar.YEAR) - 2000);
        assertTrue(CardValidator2.isValidExpiry(String.valueOf(now.get(Calendar.MONTH) + 1), year));
        // Calendar.MONTH counts from 0: here it is last month's number
        assertFalse(CardValidator2.isValidExpiry(String.valueOf(now.get(Calendar.MONTH)), year));
    }
}
