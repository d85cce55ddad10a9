/*
 * Builds the invitation text from the app_name string, read through CoreManager's application,
 * followed by the link passed in.
 */
package com.evleto.android.core.utils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;

/**
 * Text sent when diners are invited to a table.
 */
public class InviteMessages {

    private InviteMessages() {}

    /**
     * The app name followed by the invitation link, for example "Evleto: http://...".
     */
    public static String buildInviteMessage(String inviteUrl) {
        return CoreManager.getInstance().getApplication().getString(R.string.app_name) + ": " + inviteUrl;
    }
}
