/*
 * Reports two boolean states: readiness and whether selection is possible.
 */
package com.evleto.android.core.ui.options;

public interface SelectionCheck {

    boolean isReady();

    boolean isSelectable();
}
