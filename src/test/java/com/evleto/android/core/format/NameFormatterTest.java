/*
 * Checks NameFormatter.getDinerName: with true it joins first and last name with a single space,
 * with false it gives the first name only.
 */
package com.evleto.android.core.format;

import static org.junit.Assert.assertEquals;

import com.evleto.android.core.model.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The diner's name as it is shown and sent with the order ("n" of the order's diners).
 */
@RunWith(RobolectricTestRunner.class)
public class NameFormatterTest {

    @Test
    public void fullOrFirstNameWithoutStraySpaces() {
        UserAccount diner = new UserAccount("d1");
        diner.setFirstName("Ana");
        diner.setLastName("Pop");
        assertEquals("Ana Pop", NameFormatter.getDinerName(diner, true));
        assertEquals("Ana", NameFormatter.getDinerName(diner, false));

        // An empty last name leaves no trailing space, and a null diner gives an empty string
        // instead of an exception.
        diner.setLastName("");
        assertEquals("Ana", NameFormatter.getDinerName(diner, true));
        assertEquals("", NameFormatter.getDinerName(null, true));
    }
}
