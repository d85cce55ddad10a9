/*
 * Callback a CloseableCard invokes when it closes, passing its options.
 */
package com.evleto.android.core.ui.widgets.container;

public interface CloseListener {
    void close(CloseOptions options);
}
