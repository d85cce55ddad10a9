/*
 * Builds a diner's display name from a UserAccount, turning a null user or an empty name into an
 * empty string.
 */
package com.evleto.android.core.format;

import android.text.TextUtils;

import com.evleto.android.core.model.UserAccount;

/**
 * Display names of diners.
 */
public class NameFormatter {

    private NameFormatter() {}

    /**
     * The full name ("first last"), or only the first name when full is false; never null.
     */
    public static String getDinerName(UserAccount user, boolean full) {
        if (user == null) {
            return "";
        }
        // The short form reads getCode, not a separate first-name field, and either result is
        // trimmed.
        String name = full ? user.getName() : user.getCode();
        return TextUtils.isEmpty(name) ? "" : name.trim();
    }
}
