package com.evleto.android.core.ui.home.limited;

import a.k;

/**
 * Host callbacks for the no-service UI.
 */
public interface NoServiceListener {
    /**
     * The returned result tells whether the email was accepted.
     */
    k<Boolean> submitEmail(String email);
    void onLimitedAccessClick();
}
