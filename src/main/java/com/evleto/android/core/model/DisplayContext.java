/*
 * Wraps an insertion-ordered map from text keys to translations; get, getValue and translate all
 * perform the same lookup. getKeys returns keys in the order they were first put, and putting a
 * key again replaces its text without moving it.
 */
package com.evleto.android.core.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Translated texts of a menu by key (item key, "key#desc", "groupKey#optionId"...), as the
 * server publishes them for one language.
 */
public class DisplayContext implements Serializable {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns null for a null key or a key with no text.
     */
    public String get(String key) {
        return key != null ? values.get(key) : null;
    }

    public String getValue(String key) {
        return get(key);
    }

    /**
     * The text for the key, or null when there is none, so callers fall back on the original.
     */
    public String translate(String key) {
        return get(key);
    }

    public Set<String> getKeys() {
        // This is the map's live key set, so removing a key from it also removes that entry.
        return values.keySet();
    }
}
