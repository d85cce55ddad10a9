/*
 * Three delivery stages, declared in order from new to sent.
 */
package com.evleto.android.core.ui.join;

public enum DeliveryState {
    NEW,
    IN_PROGRESS,
    SENT
}
