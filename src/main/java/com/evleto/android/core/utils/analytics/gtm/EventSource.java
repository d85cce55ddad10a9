package com.evleto.android.core.utils.analytics.gtm;

/**
 * Interface for flows that supply a source value for analytics events
 *
 */
public interface EventSource {

    /**
     * Analytics event attribute
     *
     * @return event source value
     */
    public String getSource();
}
