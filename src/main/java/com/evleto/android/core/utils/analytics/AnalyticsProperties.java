/*
 * Collects optional screen-event properties on a mutable object and turns them into EventParams.
 * forSource returns the same object so calls can be chained, and toParams can be called any number
 * of times.
 */
package com.evleto.android.core.utils.analytics;

/**
 * Properties of the limited-service screens' events: where the screen was opened from and the
 * suggestion the user sent.
 */
public class AnalyticsProperties {

    public enum Source {
        SPLASH("Splash");

        private final String label;

        Source(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private Source source;
    private String suggestion;

    public AnalyticsProperties forSource(Source source) {
        this.source = source;
        return this;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * A field that is still null adds no key, so an object with neither field set gives empty
     * params.
     */
    public EventParams toParams() {
        EventParams params = new EventParams();
        if (source != null) {
            params.put("Source", source.getLabel());
        }
        if (suggestion != null) {
            params.put("Suggestion", suggestion);
        }
        return params;
    }
}
