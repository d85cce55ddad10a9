/*
 * Wraps a StandaloneLoginStep as a full-size page of the step flow, set up with a coupon-specific
 * login message and validation turned on. The flow's completion callback, teardown on detach and
 * the proceed check are all handed straight to that inner step, so this page holds no login logic
 * of its own.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.checkout.hipwizard.auth.StandaloneLoginStep;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.stepflow.StepFlowPage;

public class CouponLoginView extends StepFlowPage {
    private StandaloneLoginStep loginStep;

    public CouponLoginView(Context context) {
        this(context, null, 0);
    }

    public CouponLoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundColor(Color.WHITE);

        // Options handed to the inner step through setBundle before it is added; the message text
        // comes from the coupon-specific string resource.
        Bundle args = new Bundle();
        args.putString("login_message", getContext().getResources().getString(R.string.auth_start_title_forCoupons));
        args.putBoolean("show_validation", true);

        loginStep = new StandaloneLoginStep(context);
        loginStep.setBundle(args);
        addView(loginStep, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setDoneInterface(Completable callback) {
        loginStep.setDoneInterface(callback);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach, so the inner step is torn down each time this page
        // leaves the window.
        loginStep.destroy();
    }

    @Override
    public boolean canProceed() {
        // Whether the flow may proceed is decided by the inner step's handleBack result, not by
        // this page.
        return loginStep.handleBack();
    }
}
