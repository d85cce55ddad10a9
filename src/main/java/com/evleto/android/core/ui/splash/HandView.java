/*
 * Draws a hand-holding-a-phone illustration. The hand, sleeve and coat images are stacked at the
 * bottom left and moved sideways from the screen centre so that their edges overlap, and a view
 * supplied by the caller is placed so that it sits in the hand. All positions come from the screen
 * width and the drawables' pixel sizes.
 */
package com.evleto.android.core.ui.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;

public class HandView extends FrameLayout {

    private View phoneView;
    private ImageView handView;
    private ImageView sleeveView;
    private ImageView coatView;
    private ImageView spareView;

    private int[] coatSize;
    private int[] sleeveSize;
    private int[] handSize;
    private float coatX;
    private float sleeveX;
    private float handX;

    public HandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // At least one screen wide, so offsets taken from the screen centre fall inside this view.
        setMinimumWidth(CoreUtils.getScreenWidth());
        setClipToPadding(false);
        // Clipping is turned off so that images moved by setX can draw past this view's bounds.
        setClipChildren(false);

        // Create image views
        coatView = new ImageView(context);
        coatView.setImageResource(R.drawable.ovr_coat);
        sleeveView = new ImageView(context);
        sleeveView.setImageResource(R.drawable.ovr_sleeve);
        handView = new ImageView(context);
        handView.setImageResource(R.drawable.ovr_hand);
        spareView = new ImageView(context);

        coatSize = CoreUtils.getDrawableSize(R.drawable.ovr_coat);
        sleeveSize = CoreUtils.getDrawableSize(R.drawable.ovr_sleeve);
        handSize = CoreUtils.getDrawableSize(R.drawable.ovr_hand);

        // Hand at the bottom, then sleeve, then coat on top
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // Raises the hand by a fifth of its height; for example, a 200 px tall hand gets a 40 px
        // bottom margin.
        params.bottomMargin = handSize[1] / 5;
        addView(handView, params);

        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.bottomMargin = sleeveSize[1] / 5;
        addView(sleeveView, params);

        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // Later children draw on top, so the coat covers the sleeve, which covers the hand.
        addView(coatView, params);

        // Calculate all images layout positions
        float x = CoreUtils.getScreenWidth() / 2;
        // Example with a 1080 px screen and hand, sleeve and coat widths of 300, 120 and 400: x =
        // 540, handX = 340, sleeveX = 340 + 100 - 120 = 320, coatX = 320 - 400 + 80 = 0; the
        // sleeve's right edge lands a third into the hand, and the coat's right edge lands two
        // thirds into the sleeve.
        handX = x - handSize[0] * 2 / 3f;
        sleeveX = handX + handSize[0] / 3f - sleeveSize[0];
        coatX = sleeveX - coatSize[0] + sleeveSize[0] * 2 / 3f;

        handView.setX(handX);
        sleeveView.setX(sleeveX);
        coatView.setX(coatX);
    }

    public void setPhoneView(View phoneView) {
        // The stored phoneView field is not read here; with a 1080 px screen and a 300x200 hand,
        // the view goes at x = 480 with a 160 px bottom margin.
        int x = CoreUtils.getScreenWidth() / 2 - handSize[0] / 5;
        placeInView(phoneView, x, handSize[1] * 4 / 5);
    }

    public void placeView(View view, int[] size) {
        // The view's own width is used: its left edge sits 9/20 of that width left of centre, and
        // it is lifted by 3/4 of the hand's height.
        int x = CoreUtils.getScreenWidth() / 2 - size[0] * 9 / 20;
        placeInView(view, x, handSize[1] * 15 / 20);
    }

    private void placeInView(View view, int x, int y) {
        // Remembers only the last view placed; each call adds another child, and a view that
        // already has a parent makes addView throw.
        this.phoneView = view;
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.bottomMargin = y;
        addView(view, params);
        view.setX(x);
    }

}
