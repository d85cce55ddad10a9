/*
 * Shows a WebView under a title bar with a loading indicator and a close button. JavaScript and
 * DOM storage are enabled. The indicator stays visible from construction until a page finishes.
 * Navigation passes through an optional UrlLoadingInterface before the built-in routing. Closing
 * is guarded by locker so overlapping closes are refused. An animated close slides the view down
 * off screen, removes it from its parent and then notifies the CloseListener.
 */
package com.evleto.android.core.ui.widgets.container;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DrawableUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.lormevo.android.widgets.BooleanHolder;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * A dialog with a close button and WebView inside it.
 */
public class WebViewDialog extends LinearLayout implements LoadingController {

    /**
     * When false, internalClose skips the slide and does not detach the view. Change it through
     * setAnimated before closing.
     */
    protected boolean animated = true;

    public interface UrlLoadingInterface {
        boolean overrideUrlLoading(String url);
    }

    private TextView txTitle;

    private WebView webView;

    private LoadingView loadingView;

    /**
     * Set true while a close is in progress and false when it finishes, so non-forced close calls
     * are refused in between.
     */
    private BooleanHolder locker;

    private CloseListener cardCloseInterface;

    /**
     * Kept, together with javaScriptName, so shouldOverrideUrlLoading can register the same bridge
     * again before each URL it loads itself.
     */
    private Object javaScriptInterface;

    private String javaScriptName;

    private UrlLoadingInterface onUrlLoadingInterface;

    public WebViewDialog(Context context) {
        this(context, null);
    }

    public WebViewDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebViewDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.webview_dialog, this);

        txTitle = (TextView) findViewById(R.id.wd_title);

        webView = (WebView) findViewById(R.id.pd_webview);

        loadingView = (LoadingView) findViewById(R.id.wd_loading);

        FontLoader.getInstance().applyFont(FontFace.MAIN_LIGHT, txTitle);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The indicator is hidden only by onPageFinished, so it covers the wait before the first
        // page loaded through loadURL completes.
        showLoading();

        // Force links and redirects to open in the WebView instead of in a browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A set UrlLoadingInterface takes over completely. Its return value decides, and
                // the gateway check and in-view loading below are skipped.
                if (onUrlLoadingInterface != null) {
                    return onUrlLoadingInterface.overrideUrlLoading(url);
                }
                // Payment gateway pages are opened outside the WebView
                if (url.contains("braintreegateway.com/merchants/YOUR_MERCHANT_ID")) {
                    IntentFactory.openUrl(view.getContext(), url);
                    return true;
                }

                // Other URLs are loaded explicitly in this WebView after re-registering the stored
                // bridge. Returning true tells the WebView the navigation was handled here.
                webView.addJavascriptInterface(javaScriptInterface, javaScriptName);
                webView.loadUrl(url);

                Log.d("PWV", "android: " + url);

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling stops the load on any certificate error, and the user is only told
                // through a toast.
                handler.cancel();
                Toast.makeText(getContext(), "Web certificate error", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Every finished page, including intermediate redirects, hides the indicator.
                hideLoading(null);
            }
        });

        ImageView imClose = (ImageView) findViewById(R.id.pd_close);
        imClose.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                // A tap on the close button is a non-forced close, so it is ignored while locker
                // is set.
                close(new CloseOptions(false));
            }
        });
        imClose.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_close));

        locker = new BooleanHolder();
    }

    /**
     * Apply javascript interface
     *
     * @param javaScriptInterface interface object
     * @param javaScriptName name of the interface
     */
    public void addJavascriptInterface(Object javaScriptInterface, String javaScriptName) {
        this.javaScriptInterface = javaScriptInterface;
        this.javaScriptName = javaScriptName;

        webView.addJavascriptInterface(this.javaScriptInterface, this.javaScriptName);
    }

    /**
     * Loads given url
     *
     * @param url webpage url
     */
    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    /**
     * Sets the title of the webview dialog
     * @param title title of the webview dialog
     */
    public void setTitle(String title) {
        txTitle.setText(title);
    }

    /**
     * Close the WebView with given options.
     *
     * @param options close options
     */
    public boolean close(final CloseOptions options) {
        // Forced closes skip the lock check, so they can start a second close while one is still
        // running.
        if (options.isForceClose() || !locker.getValue()) {
            return doClose(options);
        }
        return false;
    }

    /**
     * Protected hook that always reports success here; overriding it changes what close returns
     * and whether internalClose runs.
     */
    protected boolean doClose(CloseOptions options) {
        internalClose(options);
        return true;
    }

    protected void internalClose(final CloseOptions options) {
        // shield from user action while closing
        locker.setValue(true);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Unlocks before removal and the callback, so the listener may start a new close
                // or reuse the dialog.
                locker.setValue(false);

                if (animated && getParent() != null) // if not animate, caller handles the view
                    ((ViewGroup)getParent()).removeView(WebViewDialog.this);
                if (cardCloseInterface != null)
                    cardCloseInterface.close(options);
            }
        };

        // Example: Y moves from 0 to CoreUtils.getScreenHeight over config_mediumAnimTime
        // milliseconds. The runnable is then posted, so removal happens after the animator
        // callback returns rather than inside it.
        if (animated) {
            AnimatorSet mAnimatorSet = new AnimatorSet();
            mAnimatorSet.play(ObjectAnimator.ofFloat(this, "Y", 0, CoreUtils.getScreenHeight()));
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    post(runnable);
                }
            });
            mAnimatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).start();
        } else {
            // Without animation the unlock and the callback run synchronously inside close, and
            // the view stays attached to its parent.
            runnable.run();
        }
    }

    /**
     * Sets the close interface to be used after closing the card
     *
     * @param cardCloseInterface close interface
     */
    public void setCardCloseInterface(CloseListener cardCloseInterface) {
        this.cardCloseInterface = cardCloseInterface;
    }

    /**
     * Sets url interface
     */
    public void setOnUrlLoadingInterface(UrlLoadingInterface onUrlLoadingInterface) {
        this.onUrlLoadingInterface = onUrlLoadingInterface;
    }

    @Override
    public void showLoading() {
        loadingView.startLoading();
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading(Runnable runnable) {
        loadingView.stopLoading();
        loadingView.setVisibility(View.GONE);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Delegates to LoadingView, so it reflects the latest showLoading or hideLoading call,
     * including the one from onPageFinished.
     */
    public boolean isLoading() {
        return loadingView.isLoading();
    }
}
