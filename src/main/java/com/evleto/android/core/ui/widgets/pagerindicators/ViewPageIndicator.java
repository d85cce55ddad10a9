/*
 * Keeps a row of tab views in step with a ViewPager, built from the pager's adapter, which must
 * also implement PageIndicatorAdapter. The indicator registers itself as the pager's page-change
 * listener and forwards every event to an optional outside listener. While the pager scrolls, the
 * whole tab row slides so that the current point between two tabs stays at the horizontal centre
 * of the screen. The two tabs involved also get complementary OffsetListener values. setViewPager
 * must be called before setCurrentItem, which otherwise throws.
 */
package com.evleto.android.core.ui.widgets.pagerindicators;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.viewpagerindicator.PageIndicator;

/**
 * Acts as a {@link PageIndicator} but offers replaceable layout elements (titles),
 * supplied as views by a {@link PageIndicatorAdapter}.
 */
public class ViewPageIndicator extends FrameLayout implements PageIndicator {
    private final LinearLayout tabContainer;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int currentItem;

    /**
     * Zero means the centring offset has not been computed yet; a computed value of zero is
     * recomputed on every call.
     */
    private int cachedOffsetX;

    public ViewPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabContainer = new LinearLayout(context);
        addView(tabContainer);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        // Example: screen width 1080 and three tabs in a 900 px row give a tab size of 300 and a
        // base of 540 - 150 = 390; at position 1 with offset 0.5 the shift is 300 + 150 = 450, so
        // the row moves to x = -60, which puts the point midway between tab 1 and tab 2 at screen
        // x 540.
        int offset = getOffsetX() - computeOffset(position, positionOffset);
        tabContainer.setX(offset);
        ((OffsetListener) tabContainer.getChildAt(position)).setOffset(positionOffset);
        // The last tab has no following tab to fade in, so only the current tab is updated.
        if (position < tabContainer.getChildCount() - 1) {
            ((OffsetListener)tabContainer.getChildAt(position + 1)).setOffset(1 - positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The pager has already selected this page; this mainly stores the index in currentItem.
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager only rebuilds the tabs and keeps the existing listener.
        if (viewPager == view) {
            notifyDataSetChanged();
            return;
        }
        if (viewPager != null) {
            // Detaches the indicator from the previous pager so it no longer receives that pager's
            // events.
            viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        tabContainer.removeAllViews();
        // The cast throws ClassCastException unless the pager's adapter also implements
        // PageIndicatorAdapter.
        PageIndicatorAdapter adapter = (PageIndicatorAdapter) viewPager.getAdapter();
        final int count = adapter.getCount();
        for(int i = 0; i < count; i++) {
            View tabView = adapter.createTabView(i, getContext());
            final int tabPosition = i;
            // A tap moves the pager, which then reports the page back through onPageSelected.
            tabView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    setCurrentItem(tabPosition);
                }
            });
            tabContainer.addView(tabView);
        }
        // Replaces the container's width with the value DisplayUtils.measureWidth returns for it,
        // so the row is not limited to the frame's width.
        tabContainer.getLayoutParams().width = DisplayUtils.measureWidth(tabContainer);

        // A stored index above the new count is lowered to count - 1 before it is applied to the
        // pager again.
        if(currentItem > count) {
            currentItem = count - 1;
        }
        setCurrentItem(currentItem);
        updateOffsets();
        requestLayout();
    }

    @Override
    public void setViewPager(ViewPager view, int item) {
        setViewPager(view);
        setCurrentItem(item);

        // setCurrentItem does not touch the tabs, and the rebuild inside setViewPager used the old
        // index, so the tab offsets are refreshed here for the new item.
        updateOffsets();
    }

    @Override
    public void setCurrentItem(int item) {
        // Precondition: setViewPager must have bound a pager first.
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        this.currentItem = item;
        viewPager.setCurrentItem(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    private void updateOffsets() {
        for(int i = 0; i < tabContainer.getChildCount(); i++) {
            // The selected tab gets 0 and every other tab gets 1, which is the same state the
            // scroll callbacks reach when a page settles.
            if(i == currentItem) {
                ((OffsetListener) tabContainer.getChildAt(i)).setOffset(0);
            }
            else {
                ((OffsetListener) tabContainer.getChildAt(i)).setOffset(1);
            }
        }
    }

    /**
     * Computes the X offset of the whole container
     * @param position the current position
     * @param positionOffset the offset within that position
     * @return the computed distance to apply to the container
     */
    private int computeOffset(int position, float positionOffset) {
        // Assumes all tabs have equal width, using integer division of the measured row width by
        // the tab count.
        int tabSize = DisplayUtils.measureWidth(tabContainer) / tabContainer.getChildCount();
        int footOffset = (int) (tabSize * positionOffset);

        return position * tabSize + footOffset;
    }

    private int getOffsetX() {
        if(cachedOffsetX == 0) {
            int tabSize = DisplayUtils.measureWidth(tabContainer) / tabContainer.getChildCount();
            // Places the left edge of a tab so that the tab is centred on the screen.
            cachedOffsetX = (CoreUtils.getScreenWidth() / 2) - (tabSize / 2);
        }
        return cachedOffsetX;
    }

    /**
     * Each tab view must implement this or the casts throw ClassCastException; 0 marks the
     * selected tab and 1 an unselected one, and during a scroll the two neighbouring tabs receive
     * values that add up to 1.
     */
    public interface OffsetListener {
        void setOffset(float offset);
    }
}
