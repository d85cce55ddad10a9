/*
 * Animated phone mockup: a phone image tilted by 10 degrees, with a cropped group of screen images
 * on top and a looping AnimatorSet that slides screens in, scrolls one, fades in a final screen
 * and shrinks it away. The loop is posted to start after construction and restarts itself from
 * onAnimationEnd. Detaching cancels the loop and sets restartOnAttach, so attaching again builds a
 * fresh one. runningAnimation marks the current loop, so a set that has ended but is no longer
 * current does not start another.
 */
package com.evleto.android.core.ui.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;

public class PhoneView extends FrameLayout {

    private ImageView screen0View;
    private int[] screen0Size;

    private ImageView screen1View;
    private int[] screen1Size;

    private ImageView screen2View;
    private ImageView headerView;

    private int[] headerSize;

    private ImageView screen3View;
    private ImageView phoneImage;

    private AnimatorSet runningAnimation;
    private boolean restartOnAttach;

    /**
     * Static, so it is computed once when the class loads: 125 dp in pixels, for example 250 px at
     * density 2; this is the height of the cropping group.
     */
    private final static int phoneHeight = (int) (125 * getDisplayFactor());

    private static float getDisplayFactor() {
        return CoreUtils.getDisplayMetrics().density;
    }

    public PhoneView(Context context) {
        this(context, null);
    }

    public PhoneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Create view for cropping content
        FrameLayout screenGroup = new FrameLayout(context);
        // Positive rotation turns the whole view, phone and screens alike, clockwise.
        setRotation(10);
        CoreUtils.setHardwareLayerEnabled(screenGroup, false);

        screen0Size = CoreUtils.getDrawableSize(R.drawable.ovr_phone_screen0);
        screen1Size = CoreUtils.getDrawableSize(R.drawable.ovr_phone_screen1);
        headerSize = CoreUtils.getDrawableSize(R.drawable.ovr_phone_header);

        phoneImage = new ImageView(context);
        phoneImage.setImageResource(R.drawable.ovr_phone);
        addView(phoneImage);

        screen0View = new ImageView(context);
        screen0View.setImageResource(R.drawable.ovr_phone_screen0);
        // MATRIX with the default identity matrix draws each image at pixel size from its top-left
        // corner, instead of scaling it to fit.
        screen0View.setScaleType(ImageView.ScaleType.MATRIX);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        screenGroup.addView(screen0View, params);

        screen1View = new ImageView(context);
        screen1View.setScaleType(ImageView.ScaleType.MATRIX);
        // Screen 1, screen 2 and the header start one screen width to the right, outside the
        // visible area until they slide in.
        screen1View.setX(screen0Size[0]);
        screen1View.setImageResource(R.drawable.ovr_phone_screen1);
        screenGroup.addView(screen1View, new LayoutParams(screen1Size[0], screen1Size[1]));

        screen2View = new ImageView(context);
        screen2View.setScaleType(ImageView.ScaleType.MATRIX);
        screen2View.setX(screen0Size[0]);
        screen2View.setImageResource(R.drawable.ovr_phone_screen2);
        screenGroup.addView(screen2View, params);

        headerView = new ImageView(context);
        headerView.setX(screen0Size[0]);
        headerView.setImageResource(R.drawable.ovr_phone_header);
        screenGroup.addView(headerView, params);

        screen3View = new ImageView(context);
        screen3View.setScaleType(ImageView.ScaleType.MATRIX);
        // Starts fully transparent; the loop fades it in near the end.
        screen3View.setAlpha(0);
        screen3View.setImageResource(R.drawable.ovr_phone_screen3);
        screenGroup.addView(screen3View, params);

        // The fixed height crops taller screen images, because the group clips its children; the
        // margins, in dp, move the group inside the phone frame.
        LayoutParams groupLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, phoneHeight);
        groupLayoutParams.topMargin = (int) (31 * getDisplayFactor());
        groupLayoutParams.leftMargin = (int) (15 * getDisplayFactor());
        addView(screenGroup, groupLayoutParams);

        // Start phone animation
        post(new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only restarts when a detach interrupted a running loop.
        if (restartOnAttach) {
            restartOnAttach = false;
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (runningAnimation != null) {
            AnimatorSet animation = runningAnimation;
            // Cleared before cancel, because cancel triggers onAnimationEnd, and a set that no
            // longer matches runningAnimation does not restart.
            runningAnimation = null;
            restartOnAttach = true;
            animation.cancel();
        }
    }

    private void startAnimation() {
        // Fake screen transitions on the phone's content, restarted each time they end
        int animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // Screen 3 shrinks toward a point inside the header's top-right corner; for example, a 300
        // px screen and a 40 px header give a pivot of (280, 20).
        screen3View.setPivotX(screen0Size[0] - headerSize[1] / 2);
        screen3View.setPivotY(headerSize[1] / 2);

        // Screen 1 and the header slide in from the right together.
        AnimatorSet headerEnterAnimationSet = new AnimatorSet();
        headerEnterAnimationSet.playTogether(
                ObjectAnimator.ofFloat(screen1View, "x", screen0Size[0], 0),
                ObjectAnimator.ofFloat(headerView, "x", screen0Size[0], 0)
        );
        AnimatorSet headerExitAnimationSet = new AnimatorSet();
        headerExitAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Send views off screen so that they can come from the other side
                screen2View.setX(screen0Size[0]);
                screen1View.setX(screen0Size[0]);
                screen1View.setY(0);
                headerView.setX(screen0Size[0]);
            }
        });
        headerExitAnimationSet.playTogether(
                ObjectAnimator.ofFloat(screen3View, "scaleX", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(screen3View, "scaleY", 1.0f, 0.0f)
        );
        AnimatorSet animSet = new AnimatorSet();
        // Resets screen 3 from the previous loop's end values, where it was transparent-to-opaque
        // and then shrunk to zero.
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                screen3View.setAlpha(0);
                screen3View.setScaleX(1);
                screen3View.setScaleY(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Builds fresh animators on every end, so the loop runs until the view is detached.
                if (animation == runningAnimation) {
                    startAnimation();
                }
            }
        });
        // Instruct the "master" animation
        animSet.playSequentially(
                headerEnterAnimationSet,
                ObjectAnimator.ofFloat(screen1View, "y", 0, phoneHeight - screen1Size[1]),
                ObjectAnimator.ofFloat(screen2View, "x", screen0Size[0], 0),
                ObjectAnimator.ofFloat(screen3View, "alpha", 0, 1),
                headerExitAnimationSet
        );
        // Start animation after a delay and set long duration
        animSet.setStartDelay(animDuration);
        // An AnimatorSet's duration applies to each child, so every step takes twice the
        // platform's medium animation time, after a start delay of one medium time.
        animSet.setDuration(animDuration * 2);
        // Set before start so that the end listener's identity check matches this set.
        runningAnimation = animSet;
        animSet.start();
    }

}
