/*
 * Pairs a display label with an optional StringPair value; the one-argument constructor leaves the
 * value null.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.StringPair;

public class LabeledValue {

    public String label;

    public StringPair value;

    public LabeledValue(String label, StringPair value) {
        this.label = label;
        this.value = value;
    }

    public LabeledValue(String label) {
        this(label, null);
    }

}
