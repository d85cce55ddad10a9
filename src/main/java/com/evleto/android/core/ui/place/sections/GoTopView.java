/*
 * Fades a "back to top" button in or out depending on whether the button's bottom edge lies above
 * the bottom of the screen. The constructor taking a threshold and a click listener sets up the
 * button. Callers then call updateVisibility again whenever the button may have moved. An
 * animating flag is set and cleared by the animation listeners, so calls made during a fade return
 * without starting another.
 */
package com.evleto.android.core.ui.place.sections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.drawables.DrawableFactory;

/**
 * "Back to top" button.
 * 
 * Shows up when the button lies fully within the screen and hides otherwise.
 * 
 */
public class GoTopView extends FrameLayout {

    /**
     * The inflated child that is tinted, faded and clicked; the frame only hosts it.
     */
    private TextView button;
    /**
     * Read only in the constructor, to decide whether the button starts hidden.
     */
    private int threshold;
    private boolean animating = false;
    private ViewPropertyAnimator animator;
    
    public GoTopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        LayoutInflater.from(getContext()).inflate(R.layout.sec_go_top, this);
        button = (TextView) findViewById(R.id.sgt_button);

        // The top icon is decoded from a resource and tinted with the main color before it is set
        // above the button text.
        button.setCompoundDrawablesWithIntrinsicBounds(
                null, new BitmapDrawable(getResources(), DrawableFactory.INSTANCE.tintBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.rp_top),
                        getResources().getColor(R.color.main_color),
                        false)), null, null);
    }
    
    public GoTopView(Context context, int threshold, OnClickListener listener) {
        // Goes through the attribute constructor, so the layout is inflated and the icon tinted
        // before the threshold and listener are applied.
        this(context, null);
         
        this.threshold = threshold;
        setClickable(true);
        button.setOnClickListener(listener);

        // start hidden when the button is taller than the threshold
        if (DisplayUtils.getViewHeight(button) > threshold) {
            button.setVisibility(View.INVISIBLE);
        }
    }

    public GoTopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Check if the button should be visible and show or hide it accordingly.
     */
    public void updateVisibility() {
        
        // Skipping while a fade runs keeps a show and a hide from overlapping; the first call
        // after the end callback checks the position again.
        if (animating) {
            return;
        }
        
        int[] pos = new int[2];
        
        // get button's position regarding to the whole screen
        button.getLocationOnScreen(pos);
        
        // if the button is fully within the screen
        if (pos[1] + DisplayUtils.getViewHeight(button) < CoreUtils.getScreenHeight()) {
            // Example: with a 1920 px screen, a top of 1800 and a height of 100, the bottom is
            // 1900 < 1920, so the button counts as on screen and fades in if it is not shown.
            if (!button.isShown()) {
                // View.animate() returns the view's own animator, so the listener set here
                // replaces the one from any earlier fade.
                animator = button.animate();
                animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        animating = true;
                        // Visibility and alpha are set in the start callback, so the button turns
                        // visible at zero alpha and then rises to full alpha over the long system
                        // animation time.
                        button.setVisibility(View.VISIBLE);
                        button.setAlpha(0);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animating = false;
                    }
                })
                .alpha(1)
                .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
                .start();
            }
        } else {
            if (button.isShown()) {
                animator = button.animate();
                animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Visibility switches only after the fade ends; until then the button
                        // stays VISIBLE with falling alpha.
                        button.setVisibility(View.INVISIBLE);
                        animating = false;
                    }
                })
                .alpha(0)
                .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
                .start();
            }
        }
    }
}
