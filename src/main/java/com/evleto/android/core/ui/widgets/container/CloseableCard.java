/*
 * A vertical card with a title, a close button, a content container and a loading view, slid in
 * from and out to the bottom of the screen. It starts in the loading state, so its content stays
 * hidden until hideLoading. Closing goes through close, which refuses an unforced close while one
 * is running. It then reaches internalClose, which animates the card out, detaches it and calls
 * the CloseListener at either the start or the end of the animation.
 */
package com.evleto.android.core.ui.widgets.container;

import bolts.Task;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DrawableUtils;
import com.lormevo.android.widgets.BooleanHolder;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class CloseableCard extends LinearLayout implements LoadingController{
    protected boolean animated = true;
    private TextView txTitle;
    private ViewGroup container;
    private LoadingView loadingView;

    private CloseListener cardCloseInterface;
    /**
     * True from the start of internalClose until its final runnable runs, i.e. while the card
     * animates out.
     */
    private BooleanHolder locker;

    public CloseableCard(Context context){
        this(context, null);
    }
    public CloseableCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloseableCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.close_dialog, this);

        container = (ViewGroup) findViewById(R.id.cd_container);
        txTitle = (TextView) findViewById(R.id.cd_title);

        loadingView = (LoadingView) findViewById(R.id.cd_loading);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, txTitle);

        // Content children stay hidden until a caller runs hideLoading.
        showLoading();

        ImageView ivClose = (ImageView) findViewById(R.id.cd_close);
        ivClose.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                close(new CloseOptions(false));
            }
        });
        ivClose.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_close));

        locker = new BooleanHolder();
    }

    public void setTitle(String title) {
        txTitle.setText(title);
    }

    /**
     * Returns false and does nothing when the lock is held and the options are not forced; a
     * forced close starts another close even while one runs.
     */
    public boolean close(CloseOptions options) {
        if (!options.isForceClose() && locker.getValue()) {
            //do nothing, card in progress
            return false;
        } else {
            return doClose(options);
        }
    }

    /**
     * Slides the card from the screen's bottom edge up to Y 0; the returned task completes when
     * the animation ends.
     */
    public Task<Void> showAnimated() {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        //animate view
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(this, "Y", CoreUtils.getScreenHeight(), 0));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                tcs.setResult(null);
            }
        });
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .start();
        return tcs.getTask();
    }

    protected void addInContainer(View view) {
        container.addView(view);
    }

    protected ViewGroup getContainer() {
        return container;
    }

    /**
     * Returns true, which close passes on to say the close went ahead.
     */
    protected boolean doClose(final CloseOptions options) {
        internalClose(options);
        return true;
    }

    protected void internalClose(final CloseOptions options) {
        locker.setValue(true);
        // Unlocks the card, detaches it from its parent only in the animated case, and calls the
        // listener unless it was already called at the animation start.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                locker.setValue(false);
                if (animated && getParent() != null) {
                    ((ViewGroup) getParent()).removeView(CloseableCard.this);
                }
                if (cardCloseInterface != null) {
                    if (!options.isCallCloseOnStartAnimation() || !animated) {
                        cardCloseInterface.close(options);
                    }
                }
            }
        };

        if (animated) {
            //animate view
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(ObjectAnimator.ofFloat(this, "Y", 0, CoreUtils.getScreenHeight()));

            // With callCloseOnStartAnimation, the listener runs as the slide-out begins and the
            // end runnable then skips it.
            if (options.isCallCloseOnStartAnimation() && cardCloseInterface != null) {
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        cardCloseInterface.close(options);
                    }
                });
            }

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    // Posted, so the detach runs on a later pass of the view's message queue
                    // instead of inside the animator callback.
                    post(runnable);
                }
            });
            animatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .start();
        } else {
            // Without animation, the card stays in its parent and the listener is called at once,
            // whatever callCloseOnStartAnimation says.
            runnable.run();
        }
    }

    public void setCardCloseInterface(CloseListener cardCloseInterface) {
        this.cardCloseInterface = cardCloseInterface;
    }

    @Override
    public void showLoading() {
        // Children become invisible, not gone, so the container keeps its size while loading.
        for (int i=0; i<container.getChildCount(); i++) {
            container.getChildAt(i).setVisibility(INVISIBLE);
        }
        loadingView.startLoading();
        loadingView.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading(Runnable action) {
        for (int i=0; i<container.getChildCount(); i++) {
            container.getChildAt(i).setVisibility(VISIBLE);
        }
        loadingView.stopLoading();
        loadingView.setVisibility(GONE);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isLoading() {
        return loadingView.isLoading();
    }
}
