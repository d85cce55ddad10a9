package com.evleto.android.core.action;

/**
 * Matches a single fixed code and finishes without further processing.
 */
public class FixedCodeProcessor extends BaseAction {

    /**
     * Exact, case-sensitive match against one full URL.
     */
    @Override
    protected boolean matchesUrl(String url) {
        return "HTTP://QR.EXAMPLE/--F14TFQWSRHL0"
                .equals(url);
    }

    @Override
    protected void handle2(String url, InvitationView view, Action.ProcessingCallback callback) {
        // Reports completion as not cancelled and does nothing else.
        callback.onProcessingFinished(false);
    }
}
