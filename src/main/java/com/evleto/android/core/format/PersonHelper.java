/*
 * Helpers for showing user accounts and attaching order lines to them. getDisplayName and
 * getInitials derive short labels from account fields and string resources. addEntry links a line
 * to an account and stores it in the account's cart map under the line's quantity value. assignId
 * fills that value from a counter kept in the session's order summary. copyEntries uses the same
 * path to give the target fresh copies of the source's lines.
 */
package com.evleto.android.core.format;

import android.content.Context;
import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Labelled;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.UserAccount;

public class PersonHelper {
    public static String getDisplayName(UserAccount entry, boolean isOrderTabShown) {
        // Outside the order tab, the current user is shown with the misc_I resource string instead
        // of a name.
        if (!isOrderTabShown && entry.isCurrentUser()) {
            return CoreManager.getInstance().getApplication().getString(R.string.misc_I);
        }

        String name = entry.getCode();
        // Pending-sync accounts show getName. Blocked ones show the code plus the uppercased first
        // character of the description, e.g. "Ab" and "cd" give "Ab C". All others show the code
        // alone.
        if (entry.isPendingSync()) {
            name = entry.getName();
        } else if (entry.isBlocked()) {
            name = TextUtils.concat(entry.getCode(), " ", (entry.getDescription() != null && entry.getDescription().length() > 0) ? String.valueOf(entry.getDescription().charAt(0)).toUpperCase() : "").toString();
        }
        return name;
    }

    public static String getInitials(Labelled entry, Context context) {
        boolean isIndefinite = true;

        String[] length = null;
        String initials = null;
        // With both code and description, the initials are their first letters, uppercased at the
        // end. The other branches keep the case they build.
        if (!TextUtils.isEmpty(entry.getCode()) && !TextUtils.isEmpty(entry.getDescription())) {
            initials = TextUtils.concat(entry.getCode().substring(0, 1), entry.getDescription().substring(0, 1)).toString();
            isIndefinite = false;
        } else if (TextUtils.isEmpty(entry.getName())) {
            // Without a name, the initials come from the misc_I resource: the first letters of its
            // first two words, or up to two characters of a single word.
            length = context.getResources().getString(R.string.misc_I).split(" ");

            if (length.length > 1) {
                initials = TextUtils.concat(length[0].substring(0, 1), length[1].substring(0, 1)).toString();
            } else {
                initials = length[0].substring(0, Math.min(2, length[0].length()));
            }
        } else {
            length = entry.getName().split(" ");
            if (length.length > 1) {
                // Math.min guards against empty words from consecutive spaces, e.g. "a  b" gives
                // just "a".
                initials = TextUtils.concat(length[0].substring(0, Math.min(1, length[0].length())), length[1].substring(0, Math.min(1, length[1].length()))).toString();
            } else {
                // A single-word name gives up to two letters, first uppercase and second
                // lowercase, e.g. "aBc" gives "Ab".
                initials = entry.getName().substring(0, Math.min(2, entry.getName().length()));
                if (initials.length() > 1) {
                    initials = initials.substring(0, 1).toUpperCase() + initials.substring(1, 2).toLowerCase();
                }
            }
        }

        return !isIndefinite ? initials.toUpperCase() : initials;
    }

    public static void addEntry(UserAccount contact, OrderLine orderLine, boolean isValid) {
        if (orderLine == null) {
            return;
        }

        // The line is linked and given an id before insertion, so its map key is set.
        orderLine.setTier(contact);
        assignId(contact, orderLine);

        contact.getCartItems().containsKey(orderLine.getQuantity());

        // A line whose key already exists replaces the stored line.
        contact.getCartItems().put(orderLine.getQuantity(), orderLine);

        if (isValid) {
            contact.setCacheValid(false);
        }
    }

    public static void assignId(UserAccount contact, OrderLine orderLine) {
        if (orderLine.getQuantity() == null) {
            // A negative last id makes the account start from the session count. Each new line
            // then takes the next number and writes it back, e.g. with a count of 4 a new
            // account's line gets 5 and the count becomes 5.
            if (contact.getLastSelectionId() < 0) {
                contact.setLastSelectionId(CoreManager.getInstance().getSession().getOrderSummary().getCount());
            }

            contact.setLastSelectionId(contact.getLastSelectionId() + 1);
            CoreManager.getInstance().getSession().getOrderSummary().setCount(contact.getLastSelectionId());

            orderLine.setQuantity(contact.getLastSelectionId());
        }
    }

    public static void copyEntries(UserAccount source, UserAccount target) {
        for (OrderLine entry : source.getCartItems().values()) {
            // Copies get a null quantity so assignId gives them new ids in the target. Passing
            // false leaves the target's cache flag untouched.
            OrderLine lineCopy = new OrderLine(entry);
            lineCopy.setQuantity(null);
            PersonHelper.addEntry(target, lineCopy, false);
        }
    }
}
