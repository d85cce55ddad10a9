/*
 * Callbacks that MenuItemPagerAdapter hands to each MenuItemView page. They cover grid span
 * counts, animator sets for view states and for show or hide transitions, the current order-line
 * selection, a height listener, and scrolling an option scroller to a position.
 */
package com.evleto.android.core.ui.place.items;

import android.animation.AnimatorSet;

import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.ui.options.HeightListener;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

public interface ItemListController {

    int getSpanCount(boolean enableTwoUp);

    AnimatorSet createAnimation(MenuItemView.ViewState location);

    AnimatorSet createTransition(boolean showing, boolean animate, boolean useInner, Runnable onAnimationsComplete);

    void setSelection(OrderLine selection, boolean notify);

    void setChangeListener(HeightListener listener);

    boolean scrollToPosition(OptionScrollable scrollable, int position, boolean snap,
                             boolean forceExpansion, boolean shouldAnimate, boolean forceScroll);

}
