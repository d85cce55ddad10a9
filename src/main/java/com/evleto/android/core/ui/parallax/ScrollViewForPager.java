/*
 * Decides, touch by touch, whether a scroll view inside a pager keeps the gesture or lets the
 * pager take it. Both touch entry points call keepOrReleaseDrag before the normal ScrollView
 * handling. When setInViewPager(true) was called, keepOrReleaseDrag asks the parent not to
 * intercept while isScrollAllowed is true. isScrollAllowed stores the press's raw Y and compares
 * later events with it. Scroll offsets are forwarded to the listener after the ScrollView has
 * updated.
 */
package com.evleto.android.core.ui.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * A ScrollView that can sit in a pager. isScrollAllowed tells whether a drag can still scroll
 * this view (the pager takes the drag otherwise); inside a pager (setInViewPager) the view keeps
 * the drags it can scroll and leaves the others to the pager. Scroll changes are reported to the
 * ScrollChangedListener.
 */
public class ScrollViewForPager extends ScrollView {

    private ScrollChangedListener scrollChangedListener;
    private boolean inViewPager;
    /**
     * Raw screen Y of the last ACTION_DOWN; raw coordinates stay fixed while the content scrolls
     * under the finger.
     */
    private float downY;

    public ScrollViewForPager(Context context) {
        super(context);
    }

    public ScrollViewForPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewForPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInViewPager(boolean inViewPager) {
        this.inViewPager = inViewPager;
    }

    public void setScrollChangedInterface(ScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    /**
     * A press is allowed when the content can scroll at all; a drag when the content can still
     * scroll in the drag's direction (up for a drag down, down for a drag up).
     */
    public boolean isScrollAllowed(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getRawY();
            return canScrollVertically(1) || canScrollVertically(-1);
        }
        // A press at 500 that is now at 460 gives -40: the finger moved up, so the content must
        // still be able to scroll down.
        float dy = ev.getRawY() - downY;
        if (dy < 0) {
            return canScrollVertically(1);
        } else if (dy > 0) {
            return canScrollVertically(-1);
        }
        // No movement yet counts the same as a press.
        return canScrollVertically(1) || canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This runs before super so the parent's intercept flag is set before the event is
        // handled; both entry points call it because an event can reach either one.
        keepOrReleaseDrag(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        keepOrReleaseDrag(ev);
        return super.onTouchEvent(ev);
    }

    private void keepOrReleaseDrag(MotionEvent ev) {
        if (!inViewPager) {
            return;
        }
        ViewParent parent = getParent();
        if (parent != null) {
            // True keeps the pager from intercepting; false lets it take the drag, as with a
            // downward drag while the content is at its top.
            parent.requestDisallowInterceptTouchEvent(isScrollAllowed(ev));
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
