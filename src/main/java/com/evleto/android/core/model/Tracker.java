/*
 * Mutable pair of counts for a cart item; the setters store any value as given, with no checks
 * between count and reserved.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

/**
 * Quantities of a cart item: the count ordered and the count still reserved.
 */
public class Tracker implements Serializable {

    private int count;
    private int reserved;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }
}
