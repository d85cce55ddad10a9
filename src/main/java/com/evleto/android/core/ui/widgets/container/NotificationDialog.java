/*
 * Single-button dialog showing a title, a message and an OK button on BaseDialog's notification
 * layout. Tapping OK dismisses the dialog first and then calls the optional listener with the OK
 * text view.
 */
package com.evleto.android.core.ui.widgets.container;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class NotificationDialog extends BaseDialog {
    private String message;
    private String okText;
    private View.OnClickListener okListener;

    private TextView messageView;
    private TextView okView;

    public NotificationDialog(Context context, String title, String message, String okText, View.OnClickListener okListener) {
        super(context, R.layout.notification_dialog, title, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.message = message;
        this.okText = okText;
        this.okListener = okListener;

        bindViews();
    }

    private void bindViews() {
        messageView = (TextView) findContainerView(R.id.nd_message);
        okView = (TextView) findContainerView(R.id.nd_ok);

        messageView.setText(message);
        okView.setText(okText);

        // The click is taken on the button's container view; with a null listener, OK only
        // dismisses.
        findViewById(R.id.nd_ok_cnt).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                dismiss();
                if (okListener != null) {
                    okListener.onClick(okView);
                }
            }
        });
    }
}
