package com.evleto.android.core.ui.widgets.scrollers;

import android.view.MotionEvent;

import com.evleto.android.core.model.ModifierGroup;

/**
 * A scrollable view showing the options of an option set
 */
public interface OptionScrollable {
    /**
     * Sets the bounds of this {@link OptionScrollable}
     *
     * @param left   left bound
     * @param top    top bound
     * @param width  the computed width
     * @param height the computed height
     */
    void setBounds(int left, int top, int width, int height);

    /**
     * Whether or not scroll is allowed
     *
     * @param ev the touch event to test for
     * @return true if scroll should be enabled
     */
    boolean isScrollAllowed(MotionEvent ev);

    /**
     * Indicates if this {@link OptionScrollable} can be scrolled
     *
     * @return true if scroll is enabled
     */
    boolean isScrollEnabled();

    /**
     * Indicates which OptionSet this {@link OptionScrollable} belongs to.
     *
     * @return the id
     */
    String getOptionSetId();

    /**
     * The option type of this {@link OptionScrollable}
     *
     * @return the option type
     */
    ModifierGroup.OptionType getOptionViewableType();
}
