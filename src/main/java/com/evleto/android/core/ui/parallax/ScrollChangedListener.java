/*
 * Callback that receives the new and previous scroll offsets of a ScrollViewForPager.
 */
package com.evleto.android.core.ui.parallax;

/**
 * Told each time a ScrollViewForPager scrolls.
 */
public interface ScrollChangedListener {

    void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
