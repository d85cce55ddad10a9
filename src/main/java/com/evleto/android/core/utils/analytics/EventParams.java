/*
 * Ordered string map behind every analytics event. put chains and overwrites, and toBundle copies
 * each entry into a new Bundle as a string extra.
 */
package com.evleto.android.core.utils.analytics;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values sent with an analytics event, built as
 * {@code new EventParams().put("Order Id", id).put(...)}.
 */
public class EventParams {

    /**
     * Insertion order is kept, so a repeated name keeps its first position but takes the last
     * value.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public EventParams put(String name, String value) {
        values.put(name, value);
        return this;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
