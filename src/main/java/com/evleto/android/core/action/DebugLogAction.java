/*
 * Handles one exact URL by dismissing the session dialog, opening the session's settings activity
 * and reporting the URL as not handled.
 */
package com.evleto.android.core.action;

import android.content.Intent;

import com.evleto.android.core.CoreManager;

public class DebugLogAction extends BaseAction {
    private static final String[] LOGCAT_ARGS = {"logcat", "-d", "-v", "time",
            "EvleTo:D", "*:E", "*:S"};

    @Override
    protected void handle2(String url, InvitationView presenter, ProcessingCallback callback) {
        CoreManager.getInstance().getSession().dismissDialog();

        Intent intent = new Intent(getActivity(),
                CoreManager.getInstance().getSession().getSettingsClass());
        getActivity().startActivity(intent);
        callback.onProcessingFinished(false);
    }

    @Override
    protected boolean matchesUrl(String url) {
        // Matches only by exact, case-sensitive equality with the whole URL.
        return "HTTP://SCAN.EXAMPLE/--E43TFOGSPHO0".equals(url);
    }
}
