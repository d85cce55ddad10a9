/*
 * A web dialog that runs a 3-D Secure redirect page and takes two tokens out of the final redirect
 * URL. show attaches the view to the window's content root, slides it in, stores the callback and
 * loads the URL built by CardRepository. Because the view registers itself as its own
 * UrlLoadingInterface, overrideUrlLoading checks each navigation for the marker; when it finds it,
 * it reports the tokens or an error and closes. Page script can also close the dialog through the
 * hipAndroid bridge, and then no callback is made.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.evleto.android.core.presenter.CardRepository;
import com.evleto.android.core.ui.widgets.container.CloseOptions;
import com.evleto.android.core.ui.widgets.container.WebViewDialog;
import com.evleto.android.core.utils.CoreUtils;

public class ThreeDSView extends WebViewDialog implements WebViewDialog.UrlLoadingInterface {

    private static final String START_URL = "3dsRedirectResul";
    /**
     * A regular expression with escaped pipes, so split breaks on the literal text "|hip|".
     */
    private static final String SEPARATOR = "\\|hip\\|";

    private OnTokenReceivedInterface onTokenReceivedInterface;

    public interface OnTokenReceivedInterface {
        void onTokens(String sdkToken, String paymentSessionToken);
        void onTokenError();
    }

    public ThreeDSView(Context context) {
        this(context, null);
    }

    public ThreeDSView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeDSView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addJavascriptInterface(new MyJavaScriptInterface(this), "hipAndroid");
        setOnUrlLoadingInterface(this);
    }

    /**
     * The callback is stored before loadURL, so it is already set when the first navigation can
     * reach overrideUrlLoading.
     */
    public void show(ViewGroup viewGroup, String url, OnTokenReceivedInterface onTokenReceivedInterface) {
        View rootView = viewGroup.getRootView();
        viewGroup = rootView.findViewById(android.R.id.content);
        display(viewGroup, true);
        setOnTokenReceivedInterface(onTokenReceivedInterface);
        loadURL(CardRepository.build3dsRedirectUrl(url));
    }

    @Override
    public boolean overrideUrlLoading(String url) {
        // The URL is decoded before splitting. For example "x3dsRedirectResul|hip|abc|hip|def"
        // splits into three parts and gives onTokens("abc", "def"); any other part count gives
        // onTokenError. A matching URL returns true as handled, and null or non-matching URLs
        // return false.
        if (url != null && url.contains(START_URL)) {
            final String aux = Uri.decode(url);
            final String[] res = aux.split(SEPARATOR);
            if (res.length == 3) {
                onTokenReceivedInterface.onTokens(res[1], res[2]);
            } else {
                onTokenReceivedInterface.onTokenError();
            }
            // The dialog closes after either outcome, so the marker is handled once per dialog.
            close(new PaymentCloseContext(true, true, false));
            return true;
        }
        return false;
    }

    public void setOnTokenReceivedInterface(OnTokenReceivedInterface onTokenReceivedInterface) {
        this.onTokenReceivedInterface = onTokenReceivedInterface;
    }

    /**
     * Works like PaymentsWebView.display but adds this existing instance instead of creating a new
     * one.
     */
    private void display(ViewGroup parent, boolean animated) {
        this.animated = animated;
        parent.addView(this);
        if (animated) {
            setY(CoreUtils.getScreenHeight());
            animate().y(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                        }
                    })
                    .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .start();
        }
    }

    static class MyJavaScriptInterface {
        private ThreeDSView threeDSView;

        public MyJavaScriptInterface(ThreeDSView threeDSView) {
            this.threeDSView = threeDSView;
        }

        /**
         * Closing from script uses plain CloseOptions and calls neither token callback.
         */
        @JavascriptInterface
        public void close() {
            threeDSView.close(new CloseOptions(false));
        }
    }
}
