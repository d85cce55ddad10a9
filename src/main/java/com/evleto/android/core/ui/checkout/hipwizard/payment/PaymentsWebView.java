/*
 * A WebViewDialog for payment pages that gives page script a bridge named hipAndroid, whose
 * close() closes the dialog. The static show methods build the view, attach it to the given group
 * or to the window's content root, and can slide it up from below the screen. When it closes after
 * a performed operation while a restaurant is selected, doClose overlays a
 * BrandedPaymentsSupportedView and holds off the real close until that view closes.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.evleto.android.core.ui.widgets.container.CloseOptions;
import com.evleto.android.core.ui.widgets.container.WebViewDialog;
import com.evleto.android.core.utils.CoreUtils;

public class PaymentsWebView extends WebViewDialog {

    public PaymentsWebView(Context context) {
        this(context, null);
    }

    public PaymentsWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Page script reaches MyJavaScriptInterface under this name.
        addJavascriptInterface(new MyJavaScriptInterface(this), "hipAndroid");
    }

    public static PaymentsWebView show(ViewGroup parent) {
        return show(parent, true, true);
    }

    /**
     * With attachToAppContent true, the passed group only locates the window: the dialog is added
     * to android.R.id.content of its root view, so it covers the whole content area.
     */
    public static PaymentsWebView show(ViewGroup parent, boolean attachToAppContent, boolean animated) {
        if (attachToAppContent) {
            View rootView = parent.getRootView();
            parent = rootView.findViewById(android.R.id.content);
        }
        return display(parent, animated);
    }

    /**
     * When animated, the view starts one screen height below the top and moves to Y 0 over the
     * platform's medium animation time; otherwise it appears in place.
     */
    private static PaymentsWebView display(ViewGroup parent, boolean animated) {
        final PaymentsWebView window = new PaymentsWebView(parent.getContext());
        window.animated = animated;
        parent.addView(window);
        if (animated) {
            window.setY(CoreUtils.getScreenHeight());
            window.animate().y(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                        }
                    })
                    .setDuration(window.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .start();
        }
        return window;
    }

    @Override
    protected boolean doClose(CloseOptions paymentCloseContext) {
        // Same branching as the CVV card. Here internalClose receives the context that the branded
        // view closes with, not the one passed to doClose. Returning false keeps the dialog on
        // screen until then.
        if (paymentCloseContext instanceof PaymentCloseContext && (((PaymentCloseContext)paymentCloseContext).isOperationPerformed()) && CoreManager.getInstance().hasRestaurantSelected()) {
            final BrandedPaymentsSupportedView newContent = new BrandedPaymentsSupportedView(getContext());
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int padding = getResources().getDimensionPixelSize(R.dimen.big_margin);
            newContent.setPadding(padding, padding, padding, padding);
            newContent.setCardCloseInterface(new CloseListener() {
                @Override
                public void close(CloseOptions closeContext) {
                    internalClose(closeContext);
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    addView(newContent, 1, params);
                }
            });
            return false;
        }
        return super.doClose(paymentCloseContext);
    }

    /**
     * Holds the dialog so that script calls can close it.
     */
    static class MyJavaScriptInterface {
        private PaymentsWebView paymentsWebView;

        public MyJavaScriptInterface(PaymentsWebView paymentsWebView) {
            this.paymentsWebView = paymentsWebView;
        }

        /**
         * The annotation makes this method callable from page script; it closes with a new
         * PaymentCloseContext.
         */
        @JavascriptInterface
        public void close() {
            paymentsWebView.close(new PaymentCloseContext(true, true, false));
        }
    }
}
