/*
 * Supplies item pages with enter and exit animator sets and a title they can set.
 */
package com.evleto.android.core.ui.place.items;

import android.animation.AnimatorSet;

public interface TransitionPanel {

    AnimatorSet getEnterAnimation();
    AnimatorSet getExitAnimation();

    void setTitle(String title);

}
