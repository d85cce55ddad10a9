/*
 * Wraps one label string, fixed at construction and returned unchanged by getLabel.
 */
package com.evleto.android.core.utils.analytics;

/**
 * EventProperty - analytics event property
 */

public class EventProperty {
    private String label;

    public EventProperty(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
