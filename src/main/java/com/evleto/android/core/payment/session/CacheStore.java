/*
 * String-keyed in-memory store of arbitrary values, each wrapped in a CacheEntry so that a
 * repeated put updates the existing entry in place.
 */
package com.evleto.android.core.payment.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheStore {

    private Map<String,CacheEntry> entries = new HashMap<>();

    public Object get(String key) {
        CacheEntry entry = entries.get(key);

        // An absent key and a key mapped to null both return null.
        return entry != null ? entry.getValue() : null;
    }

    public Boolean getBoolean(String key, boolean defaultVal) {
        CacheEntry entry = entries.get(key);
        Object val = entry != null ? entry.getValue() : null;
        // The cast throws ClassCastException if the key holds a non-Boolean value; only a missing
        // key or a null value falls back to defaultVal.
        Boolean result = (Boolean)val;

        return result != null ? result : defaultVal;
    }

    public void put(String key, Object val) {
        CacheEntry entry = entries.get(key);

        if (entry == null) {
            entry = new CacheEntry();
            entries.put(key, entry);
        }

        entry.setValue(val);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /**
     * Drops every entry whose key contains str anywhere, using the iterator's remove so the map is
     * not changed behind the loop.
     */
    public void removeKeysContaining(String str) {
        Iterator<Map.Entry<String,CacheEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,CacheEntry> e = it.next();
            if (e.getKey().indexOf(str) > -1) {
                it.remove();
            }
        }
    }
}
