/*
 * Shows a vertical list of children inside a scroll view, cut to a set number of item heights, and
 * folds the partly hidden top and bottom items as the user scrolls. Callers add children to
 * getContainer() and then call waitForLayout. The first layout with content height measures one
 * item's height, sizes the scroll view to visibleItems of them, and applies the first fold if not
 * all items fit. After that, each scroll change from NotifyingScrollView passes its offset to
 * updateItemTransforms, which uses itemHeight and viewportHeight from that first layout.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evleto.android.core.R;

public class ButtonsScrollView extends LinearLayout {
    /**
     * Scroll view height in pixels: visibleItems times itemHeight, set once in waitForLayout.
     */
    private int viewportHeight;
    /**
     * Content height divided evenly by child count, so it includes a share of the top and bottom
     * padding.
     */
    private int itemHeight;
    private int contentHeight;

    /**
     * Number of items the viewport shows, which can be a fraction such as 2.5. It comes from the
     * heightFactor attribute, with a dimen resource as default, and is capped at the child count
     * after layout.
     */
    private float visibleItems;

    /**
     * Factor 1 squares its input, so the edge items' alpha drops off as (1 - fold)^2.
     */
    private AccelerateInterpolator accelerateInterpolator =
            new AccelerateInterpolator(1);
    private DecelerateInterpolator decelerateInterpolator =
            new DecelerateInterpolator(0.45f);

    public NotifyingScrollView scrollView;
    public LinearLayout contentLayout;

    public ButtonsScrollView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ButtonsScrollView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        scrollView = new NotifyingScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(VERTICAL);
        int bigMargin = getResources().getDimensionPixelSize(R.dimen.big_margin);
        contentLayout.setPadding(0, bigMargin, 0, bigMargin);

        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ButtonsScrollView);
            if (a != null) {
                TypedValue tv = new TypedValue();
                // The resolved resource value is read with getFloat, so the default must be stored
                // as a float dimen.
                getResources().getValue(R.dimen.br_default_buttons_no, tv, true);
                visibleItems = a.getFloat(R.styleable.ButtonsScrollView_heightFactor, tv.getFloat());
            }
            a.recycle();
        }

        scrollView.addView(contentLayout);
        addView(scrollView);
    }

    protected ViewGroup getContainer() {
        return contentLayout;
    }

    /**
     * Call only after all children are added. The listener is removed on its first pass with
     * nonzero content height, so adding children later does not re-measure them.
     */
    protected void waitForLayout() {
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentLayout.getHeight() > 0) {
                    contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Checked before the clamp below: it is true only when some items fall outside
                    // the viewport. When everything fits, no fold is applied.
                    boolean updateTransform = visibleItems < contentLayout.getChildCount();

                    visibleItems = Math.min(visibleItems, contentLayout.getChildCount());

                    // Example: content 600 px with 5 children gives itemHeight 120, and with
                    // visibleItems 2.5 the viewportHeight is (int)(2.5 * 120) = 300.
                    itemHeight = contentLayout.getHeight() / contentLayout.getChildCount();
                    viewportHeight = (int) (visibleItems * itemHeight);
                    contentHeight = contentLayout.getHeight();

                    scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, viewportHeight));

                    if (updateTransform) {
                        updateItemTransforms(0);
                    }
                }
            }
        });
        contentLayout.invalidate();
    }

    /**
     * Example with itemHeight 120, viewport 300 and scroll 150: the first index is 1 and the last
     * is floor(450 / 120) = 3. The top edge value is (150 - 120) / 120 = 0.25, so item 1 gets
     * alpha 0.75^2 = 0.5625 and is partly rotated. The bottom edge value is (450 - 360) / 120 =
     * 0.75, so item 3 also gets alpha 0.5625.
     */
    private void updateItemTransforms(int scrollViewY) {
        int firstVisibleIndex = scrollViewY / itemHeight;
        int lastVisibleIndex = Math.min((int) Math.floor((float) (scrollViewY + viewportHeight) / itemHeight),
                contentLayout.getChildCount() - 1);

        // Fold the partly visible first and last items away; the ones in between stay flat
        View firstVisibleItem = contentLayout.getChildAt(firstVisibleIndex);
        // Pivot on the bottom edge, so the top item folds back about the edge it shares with the
        // item below it.
        firstVisibleItem.setPivotY(itemHeight);
        firstVisibleItem.setPivotX(firstVisibleItem.getWidth() / 2);
        float alphaEdge = (float)(scrollViewY - firstVisibleIndex * itemHeight) / itemHeight;
        firstVisibleItem.setAlpha(accelerateInterpolator.getInterpolation(1.0f - alphaEdge));
        firstVisibleItem.setRotationX(decelerateInterpolator.getInterpolation(alphaEdge) * 90);
        // Resets only the items strictly between the first and last visible ones, so that items
        // which scrolled back into the middle are flat again.
        for (int i = firstVisibleIndex + 1; i < Math.min(contentLayout.getChildCount() - 1, lastVisibleIndex); ++i) {
            contentLayout.getChildAt(i).setAlpha(1);
            contentLayout.getChildAt(i).setRotationX(0);
        }

        View lastVisibleItem = contentLayout.getChildAt(lastVisibleIndex);
        // Pivot on the top edge, and a negative angle, so the bottom item folds the opposite way
        // to the top one.
        lastVisibleItem.setPivotY(0);
        lastVisibleItem.setPivotX(lastVisibleItem.getWidth() / 2);
        alphaEdge = (float)(scrollViewY + viewportHeight - lastVisibleIndex * itemHeight) / itemHeight;
        lastVisibleItem.setAlpha(accelerateInterpolator.getInterpolation(alphaEdge));
        lastVisibleItem.setRotationX(decelerateInterpolator.getInterpolation(1.0f - alphaEdge) * -90);
    }

    class NotifyingScrollView extends ScrollView
    {
        public NotifyingScrollView(Context context)
        {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt)
        {
            super.onScrollChanged(l, t, oldl, oldt);
            // t is the new vertical scroll offset in pixels, which is the offset
            // updateItemTransforms expects.
            updateItemTransforms(t);
        }
    }

}
