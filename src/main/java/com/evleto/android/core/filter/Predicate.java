/*
 * Single-method test interface that answers whether a given value matches.
 */
package com.evleto.android.core.filter;

public interface Predicate<T> {
    boolean test(T t);
}
