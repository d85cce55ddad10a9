/*
 * Names, for analytics events, the home list a place was opened from; the only source is the
 * nearby list, reported as "nearby".
 */
package com.evleto.android.core.ui.home;

import com.evleto.android.core.utils.analytics.gtm.EventSource;

/**
 * The home lists a place can be opened from, as analytics names them.
 */
public enum HomeListType implements EventSource {
    NEARBY("nearby");

    private final String source;

    HomeListType(String source) {
        this.source = source;
    }

    @Override
    public String getSource() {
        return source;
    }
}
