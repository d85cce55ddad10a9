/*
 * Shows a loading indicator: a fork image under a circle image that spins. The constructor reads
 * hasDarkLoading, then initViews creates both ImageViews, loads their images through
 * setDarkLoading, and adds the fork first so the circle draws over it. startLoading and
 * stopLoading start and clear an endlessly repeating rotation on the circle only.
 */
package com.lormevo.sharethemeal.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lormevo.sharethemeal.R;
import com.lormevo.sharethemeal.ui.ViewUtils;

public class LoadingView extends FrameLayout {
    private ImageView circleView, forkView;
    private Animation rotateAnimation;
    private boolean animating = false;
    private boolean hasDarkLoading = true;


    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
            if (a != null) {
                hasDarkLoading = a.getBoolean(R.styleable.LoadingView_hasDarkLoading, true);
            }
            a.recycle();
        }


        // Must run after hasDarkLoading is read, because it picks the images.
        initViews();
    }

    public void startLoading() {
        circleView.startAnimation(getRotateAnimation());
        animating = true;
    }

    public void stopLoading() {
        animating = false;
        circleView.clearAnimation();
    }

    /**
     * Can be called again later to switch variants; the views already exist by then.
     */
    public void setDarkLoading(boolean hasDarkLoading) {
        this.hasDarkLoading = hasDarkLoading;
        if (hasDarkLoading) {
            circleView.setImageResource(R.drawable.generic_fade_loading_circle);
            forkView.setImageResource(R.drawable.generic_fade_loading_fork);
        } else {
            // The light variant decodes each resource into a new bitmap and tints it white; the
            // dark variant uses the resources unchanged.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.generic_fade_loading_circle);
            circleView.setImageBitmap(ViewUtils.tintBitmap(bitmap, Color.WHITE, true));
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.generic_fade_loading_fork);
            forkView.setImageBitmap(ViewUtils.tintBitmap(bitmap, Color.WHITE, true));
        }
    }

    private void initViews() {
        circleView = new ImageView(getContext());
        forkView = new ImageView(getContext());

        // Both ImageViews must exist before this call, since setDarkLoading sets images on them.
        setDarkLoading(hasDarkLoading);

        addView(forkView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(circleView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loaded once and cached, so each start reuses the same Animation. The INFINITE repeat count
     * overrides whatever the rotate resource sets.
     */
    private Animation getRotateAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
        }
        return rotateAnimation;
    }

}
