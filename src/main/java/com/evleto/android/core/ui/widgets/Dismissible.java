/*
 * Lets a view report whether it is animating and whether it can be dismissed.
 */
package com.evleto.android.core.ui.widgets;

public interface Dismissible {
    boolean isAnimating();
    boolean canDismiss();
}
