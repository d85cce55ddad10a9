/*
 * Two-button confirmation dialog with a message, built on the alert layout inside BaseDialog.
 * Cancel dismisses and then calls its listener. OK calls its listener and dismisses only while no
 * loading runs. An OK listener that calls showLoading keeps the dialog open with a loader on the
 * OK text, and the later hideLoading stops the loader and dismisses.
 */
package com.evleto.android.core.ui.widgets.container;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class ConfirmDialog extends BaseDialog implements LoadingController {
    private String message;
    private String cancelText;
    private String okText;
    private View.OnClickListener cancelListener;
    private View.OnClickListener okListener;

    private TextView messageView;
    private TextView cancelView;
    private TextView okView;
    /**
     * Set by showLoading and cleared by hideLoading; while true, OK clicks neither call the
     * listener nor dismiss.
     */
    private boolean processing = false;

    public ConfirmDialog(Context context, String title, String message,  String cancelText,
                         String okText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context, R.layout.alert, title, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.okListener = okListener;
        this.cancelListener = cancelListener;
        this.message = message;
        this.cancelText = cancelText;
        this.okText = okText;

        bindViews();
    }

    /**
     * Resolves the four string resources and delegates to the String constructor.
     */
    public ConfirmDialog(Context context, int title, int message, int negativeText, int positiveText,
                         View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this(context, context.getString(title), context.getString(message), context.getString(negativeText),
                context.getString(positiveText), okListener, cancelListener);
    }

    public ConfirmDialog(Context context, int title, int message, int negativeText, int positiveText) {
        this(context, context.getString(title), context.getString(message), context.getString(negativeText),
                context.getString(positiveText), null, null);
    }

    public ConfirmDialog(Context context, String title, String message, String cancelText, String okText) {
        this(context, title, message, cancelText, okText, null, null);
    }

    /**
     * Takes effect for later clicks, since the click handlers read these fields at click time.
     */
    public void setListeners(View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        this.okListener = okListener;
    }

    @Override
    public void showLoading() {
        processing = true;
        TextLoadingHelper.INSTANCE.startLoading(okView, false, true, true, null);
    }

    @Override
    public void hideLoading(Runnable action) {
        processing = false;
        TextLoadingHelper.INSTANCE.stopLoading(okView);
        dismiss();
    }
    
    /**
     * Runs from the constructor after the fields are set, as it copies the message and button
     * texts into the views.
     */
    private void bindViews() {
        //message
        messageView = (TextView) findContainerView(R.id.alt_message);

        //cancel button
        cancelView = (TextView) findContainerView(R.id.alt_cancel);

        //ok button
        okView = (TextView) findContainerView(R.id.alt_ok);

        //message
        messageView.setText(message);

        //cancel button
        cancelView.setText(cancelText);

        // Clicks are taken on the button's container view, but the text view is what the listener
        // receives.
        findViewById(R.id.alt_cancel_cnt).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(cancelView);
                }
            }
        });

        //ok button

        okView.setText(okText);
        findViewById(R.id.alt_ok_cnt).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if (!processing && okListener != null) {
                    okListener.onClick(okView);
                }
                // Checked again after the listener, so a listener that started loading keeps the
                // dialog open.
                if (!processing) {
                    dismiss();
                }
            }
        });
    }
}
