/*
 * Turns ViewPager's horizontal paging into vertical paging by remapping every touch event into
 * swapped coordinates before the base class sees it, and by placing each page with
 * VerticalPageTransformer. The pagingEnabled flag gates both touch paths.
 */
package com.evleto.android.core.ui.widgets.scrollers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages follow each other from top to bottom: the pages are laid over each
 * other and moved vertically, and touch events are read with x and y swapped. Paging by touch can
 * be switched off (setPagingEnabled); setCurrentItem still moves it.
 */
public class VerticalViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true draws the pages in reverse order.
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // swapXY changes the event in place, so it is swapped back here and child views receive
        // the original coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(swapXY(ev));
    }

    /**
     * Swaps the event's x and y, relative to the view's size.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // A view not yet laid out has no size to scale by, so the event is left as is. For
        // example, in a 400 by 800 view a touch at (100, 400) becomes (200, 200).
        if (width > 0 && height > 0) {
            float newX = (ev.getY() / height) * width;
            float newY = (ev.getX() / width) * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Pages more than one page away are hidden; at position 0.5 a page is shifted down by
            // half its height.
            if (position < -1 || position > 1) {
                page.setAlpha(0);
            } else {
                page.setAlpha(1);
                // undo the horizontal move of the pager and move the page vertically instead
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        }
    }
}
