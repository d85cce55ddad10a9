/*
 * Single-method contract for anything that exposes a display name.
 */
package com.evleto.android.core.model;

public interface Named {
    String getName();
}
