/*
 * A horizontal bar, inflated from R.layout.actionbar, that starts invisible and holds an info icon
 * and a favourites icon. show and hide fade the bar's alpha over 400 ms and switch its visibility
 * at the start or end of the animation. Icon clicks are debounced and forwarded to an optional
 * ChoicesActionListener; with no listener set they do nothing. The favourites icon's selected
 * state comes from the listener's shouldRestartApp result rather than being toggled here.
 */
package com.evleto.android.core.ui.widgets.bar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class ChoicesActionView extends LinearLayout {
    public ChoicesActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChoicesActionView(Context context) {
        super(context);
        initialize();
    }

    private ChoicesActionListener choicesActionInterface;
    private ImageView infoIcon;
    private ImageView favouritesIcon;

    public void setChoicesActionInterface(ChoicesActionListener choicesActionInterface) {
        this.choicesActionInterface = choicesActionInterface;
    }

    /**
     * The fade always begins at alpha 0, so calling this on a bar that is already shown makes it
     * drop to transparent and fade in again. Visibility is set at the start so that the fade is
     * drawn.
     */
    public void show() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator overlayShown = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        animatorSet.playTogether(overlayShown);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(View.VISIBLE);
            }
        });
        animatorSet.setDuration(400);
        animatorSet.start();
    }

    /**
     * The bar stays visible while it fades and becomes INVISIBLE, not GONE, at the end, so it
     * keeps its layout space. Alpha is left at 0 until show runs.
     */
    public void hide() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator overlayHidden = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        animatorSet.playTogether(overlayHidden);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.setDuration(400);
        animatorSet.start();
    }

    public void enableSelections(boolean enable) {
        // This view and both icons are enabled or disabled together; the icons keep their click
        // listeners.
        setEnabled(enable);
        infoIcon.setEnabled(enable);
        favouritesIcon.setEnabled(enable);
    }

    /**
     * INVISIBLE keeps the icon's space in the bar, and the selected state is applied even while
     * the icon is hidden.
     */
    public void updateFavourites(boolean visible, boolean selected) {
        favouritesIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        favouritesIcon.setSelected(selected);
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.actionbar, this);
        setOrientation(LinearLayout.HORIZONTAL);

        // The bar starts hidden, so show() must be called before it appears.
        setVisibility(View.INVISIBLE);

        infoIcon = (ImageView) findViewById(R.id.ab_info_icon);
        favouritesIcon = (ImageView) findViewById(R.id.ab_favourites_icon);

        infoIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (choicesActionInterface != null) {
                    choicesActionInterface.onInfoClick();
                }
            }
        });

        favouritesIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (choicesActionInterface != null) {
                    // The listener's return value, not the icon's previous state, decides the new
                    // selection.
                    boolean selected = choicesActionInterface.shouldRestartApp();
                    favouritesIcon.setSelected(selected);
                }
            }
        });


        infoIcon.setImageResource(R.drawable.ic_info);
    }
}
