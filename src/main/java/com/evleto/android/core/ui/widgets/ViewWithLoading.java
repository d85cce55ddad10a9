/*
 * Vertical container that switches between a spinner and a text message. Each of the two is
 * created on first use, added once with a top margin and centred, and after that only shown or
 * hidden. showLoading and showMessage each hide the other's view, so after either call at most one
 * of them is visible.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.LoadingView;

public class ViewWithLoading extends LinearLayout {

    private TextView messageView;
    private LoadingView loadingView;

    public ViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the loading view, and hides the message view in case it was being
     * shown.
     */
    public void showLoading() {
        // Built on the first call only, as a square of loading_width pixels.
        if(loadingView == null) {
            loadingView = new LoadingView(getContext());
            int wheelLoadingSize = (int) getResources().getDimension(R.dimen.loading_width);
            LinearLayout.LayoutParams params = new LayoutParams(wheelLoadingSize, wheelLoadingSize);
            params.setMargins(0, (int)getResources().getDimension(R.dimen.big_margin), 0, 0);
            params.gravity = Gravity.CENTER;
            addView(loadingView, params);
        }
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        // Makes sure the newly added or re-shown spinner is laid out and drawn.
        requestLayout();
        invalidate();
    }

    /**
     * Shows the message view with the given text, and hides the loading view in
     * case it was being shown.
     *
     * @param message
     *            The message to display
     */
    public void showMessage(String message) {
        // The spinner is stopped as well as hidden before the message appears.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
        }
        // The message view is built once with the ErrorText style and reused for later messages.
        if(messageView == null) {
            messageView = new TextView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int)getResources().getDimension(R.dimen.big_margin), 0, 0);
            params.gravity = Gravity.CENTER;
            messageView.setTextAppearance(getContext(), R.style.ErrorText);
            addView(messageView, params);
        }
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }
}
