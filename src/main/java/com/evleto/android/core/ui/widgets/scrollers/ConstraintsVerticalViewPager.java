package com.evleto.android.core.ui.widgets.scrollers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Provides a way for Vertical Viewpager to have touch constraints
 * By providing a {@link ConstraintsVerticalViewPager.TouchConstraint} to this implementation, scroll capability
 * can be delegated to the caller
 */
public class ConstraintsVerticalViewPager extends VerticalViewPager {
    private ConstraintsVerticalViewPager.TouchConstraint constraint;

    public ConstraintsVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintsVerticalViewPager.TouchConstraint getConstraint() {
        return constraint;
    }

    public void setConstraint(ConstraintsVerticalViewPager.TouchConstraint constraint) {
        this.constraint = constraint;
    }

    /**
     * With no constraint set the pager never intercepts touches, so it does not scroll by
     * dragging; the constraint is asked before the normal intercept logic runs.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return constraint != null
                && constraint.shouldIntercept(getCurrentItem(), ev)
                && super.onInterceptTouchEvent(ev);
    }

    /**
     * Lets the owner decide, per page and per event, whether dragging may move the pager.
     */
    public interface TouchConstraint {

        /**
         * Should the ViewPager intercept touch events
         *
         * @param position the current position of the view
         * @param ev       a touch event to query
         * @return whether or not the event should be allowed to be scrolled
         */
        boolean shouldIntercept(int position, MotionEvent ev);
    }
}
