/*
 * Host callbacks for an async email submission and a limited-access tap.
 */
package com.evleto.android.core.ui.home.limited;

import bolts.Task;

public interface NoServiceListener {
    Task<Boolean> submitEmail(String email);
    void onLimitedAccessClick();
}
