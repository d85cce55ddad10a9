/*
 * Lets a view react to the item pager's scroll: the pager passes the page position and its offset
 * to onPageScrolled2.
 */
package com.evleto.android.core.utils;

/**
 * A view that follows the horizontal paging of the item pager: positionOffset runs from 0 to 1
 * for the page moving out and from -1 to 0 for the page moving in.
 */
public interface Sizeable {

    void onPageScrolled2(int position, float positionOffset);
}
