/*
 * Coupon row showing the coupon's name, its discount as a negative price, and an optional remove
 * link, which fades itself in and out. It starts fully transparent. bind either makes it opaque at
 * once or fades it in through onCouponFetched. Each onCouponFetched call cancels the running
 * animator and its cancellation source before starting a new pair, and returns a bolts Task tied
 * to the animation's end.
 */
package com.evleto.android.core.ui.cart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.animation.ViewAnimations;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.Dimens;

public class CouponView extends FrameLayout {

    private TextView nameView;

    private TextView priceView;

    private TextView removeButton;

    private TextView invalidView;

    /**
     * The running fade, if any; replaced on each onCouponFetched call.
     */
    private AnimatorSet animator;

    /**
     * Paired with the current animator. Its token is read in that animator's end callback to
     * decide whether the task gets a result or is cancelled.
     */
    private bolts.CancellationTokenSource cancellationSource;

    private View topBorder;

    public CouponView(Context context) {
        this(context, null);
    }

    public CouponView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CouponView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.cart_coupon_view, this);
        nameView = (TextView) findViewById(R.id.ccv_name);
        priceView = (TextView) findViewById(R.id.ccv_price);
        removeButton = (TextView) findViewById(R.id.ccv_remove);
        invalidView = (TextView) findViewById(R.id.ccv_invalid);
        topBorder = findViewById(R.id.ccv_top_border);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, priceView, removeButton);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, nameView, invalidView);

        Dimens.INSTANCE.underline(removeButton);

        // Starts transparent so that an animated bind can fade in from 0 without a flash.
        setAlpha(0);
    }

    public void bind(Order3 coupon, boolean redeemable, View.OnClickListener remover, boolean animate) {
        this.bindCoupon(coupon, redeemable);

        if (!animate) {
            setAlpha(1);
        } else {
            onCouponFetched(true);
        }

        // A null remover leaves the remove link's visibility and listener as they were.
        if (remover != null) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(remover);
        }
    }

    public void bindCoupon(Order3 coupon, boolean show) {
        nameView.setText(coupon.getBooking().getName());
        // The payable amount is shown negated as a discount. For example, 5.0 becomes -5.0, while
        // 0 or a negative amount shows 0.0.
        priceView.setText(PriceFormatter.getInstance().formatPriceSpan(Double.valueOf(coupon.getPayableAmount() > 0.0 ? -coupon.getPayableAmount() : 0.0), (Currency) null, getResources().getColor(R.color.text_black), (TextPaint) null), TextView.BufferType.SPANNABLE);
    }

    /**
     * Fades the view in, or fades it out while collapsing its height.
     * The returned task completes when the animation ends and is cancelled if a newer animation replaced it.
     */
    public bolts.Task<Void> onCouponFetched(boolean show) {
        final bolts.Task.TaskCompletionSource result = bolts.Task.create();

        // The old animator is cancelled first and its source second, before both are replaced.
        if (animator != null) {
            animator.cancel();
        }
        if (cancellationSource != null) {
            cancellationSource.cancel();
        }
        cancellationSource = new bolts.CancellationTokenSource();
        animator = new AnimatorSet();
        if (show) {
            animator.playTogether(
                    ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
            );

        } else {
            // Hiding fades out and also animates the height from the measured value to 0, so the
            // row collapses out of the layout.
            animator.playTogether(
                    ObjectAnimator.ofFloat(this, "alpha", 1f, 0f),
                    ViewAnimations.INSTANCE.animateHeight(this, Dimens.INSTANCE.measureHeight(this), 0)
            );

        }

        final bolts.CancellationToken token = cancellationSource.getToken();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The token belongs to this call's source, so a later call's cancel makes this
                // task end as cancelled instead of with a result.
                if (!token.isCancellationRequested()) {
                    result.setResult(null);
                } else {
                    result.setCancelled();
                }
            }
        });
        // Uses the platform's short animation time, applied to every child animation of the set.
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.start();

        return result.getTask();
    }

}
