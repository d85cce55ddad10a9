/*
 * Mutable holder for one cached value, used by CacheStore as its map value.
 */
package com.evleto.android.core.payment.session;

class CacheEntry {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object o) {
        value = o;
    }
}
