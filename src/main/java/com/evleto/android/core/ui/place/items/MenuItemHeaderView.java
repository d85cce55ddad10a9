/*
 * Header view whose enter and exit animations fade it in and out, with its title text in a child
 * found by id.
 */
package com.evleto.android.core.ui.place.items;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;

/**
 * Header of the item panel: the title of the section shown and the close button; it fades in and
 * out with the panel.
 */
public class MenuItemHeaderView extends LinearLayout implements TransitionPanel {

    public MenuItemHeaderView(Context context) {
        this(context, null);
    }

    public MenuItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public AnimatorSet getEnterAnimation() {
        // Returns an unstarted set that fades alpha from 0 to 1; the exit set below is its mirror,
        // from 1 to 0.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(this, ALPHA, 0f, 1f));
        return set;
    }

    @Override
    public AnimatorSet getExitAnimation() {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(this, ALPHA, 1f, 0f));
        return set;
    }

    /**
     * The constructors add no children, so the view must already hold a TextView with id mi_title,
     * as when inflated from a layout; otherwise findViewById returns null and this throws.
     */
    @Override
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.mi_title)).setText(title);
    }
}
