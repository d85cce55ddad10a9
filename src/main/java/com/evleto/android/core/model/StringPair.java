/*
 * Holds two independent serializable strings, both null until set.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

public class StringPair implements Serializable {
    private String first, second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
