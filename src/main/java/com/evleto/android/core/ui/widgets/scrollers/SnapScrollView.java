/*
 * After a drag ends, polls the scroll position every SETTLE_CHECK_DELAY_MS until two readings
 * match, then animates to the nearest item boundary. onTouchEvent starts and cancels the polling,
 * settleCheck does the polling, and snap picks the target through computeSectionIndex, which
 * subclasses can override.
 */
package com.evleto.android.core.ui.widgets.scrollers;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that comes to rest on an item: once the user lets go and the scrolling stops, it
 * moves to the top of the item chosen by computeSectionIndex (items are itemHeight tall).
 */
public class SnapScrollView extends ScrollView {

    private static final int SETTLE_CHECK_DELAY_MS = 50;
    private static final int SNAP_DURATION_MS = 200;

    private int itemHeight;
    /**
     * -1 makes the first poll after a release record the position and wait another round rather
     * than snap at once.
     */
    private int lastCheckedScrollY = -1;
    private boolean touching;

    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            int scrollY = getScrollY();
            if (scrollY == lastCheckedScrollY) {
                snap();
            } else {
                lastCheckedScrollY = scrollY;
                postDelayed(this, SETTLE_CHECK_DELAY_MS);
            }
        }
    };

    public SnapScrollView(Context context) {
        super(context);
    }

    public SnapScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    /**
     * The item to rest on for a scroll position given in items (scrollY / itemHeight): the
     * nearest one.
     */
    protected int computeSectionIndex(float index) {
        return Math.round(index);
    }

    /**
     * Scrolls smoothly to the position.
     */
    public void animateScrollTo(int x, int y) {
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y);
        animator.setDuration(SNAP_DURATION_MS);
        // Applies x at once and leaves the vertical position to the animator, which drives the
        // scrollY property from the current value to y.
        scrollTo(x, getScrollY());
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            touching = true;
            // A new touch cancels a pending poll, so no snap fights the finger.
            removeCallbacks(settleCheck);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            lastCheckedScrollY = -1;
            postDelayed(settleCheck, SETTLE_CHECK_DELAY_MS);
        }
        return handled;
    }

    private void snap() {
        // itemHeight stays 0 until setItemHeight is called, and 0 turns snapping off.
        if (touching || itemHeight <= 0) {
            return;
        }
        // For example, itemHeight 100 and scrollY 260 give index 2.6, rounded to 3, so the target
        // is 300.
        int target = computeSectionIndex((float) getScrollY() / itemHeight) * itemHeight;
        if (target != getScrollY()) {
            animateScrollTo(0, target);
        }
    }
}
