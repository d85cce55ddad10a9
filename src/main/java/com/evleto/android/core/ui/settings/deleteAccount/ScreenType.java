/*
 * Generic text page with a title, a subtitle, a main send button and an optional first-action
 * button, used for both the branded warning and the final message of the delete-account flow.
 * setContent fills the text, setDoneInterface wires the send button and also stores the callback
 * in the base page, and setOnFirstAction shows and wires the second button.
 */
package com.evleto.android.core.ui.settings.deleteAccount;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class ScreenType extends StepFlowPage {

    private TextView title, subtitle;
    private LoadingButton sendButton, firstActionButton;

    public ScreenType(Context context) {
        this(context, null);
    }

    public ScreenType(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenType(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.delete_message_step, this);
        title = (TextView) findViewById(R.id.dms_title);
        subtitle = (TextView) findViewById(R.id.dms_subtitle);
        sendButton = (LoadingButton) findViewById(R.id.dms_send);
        firstActionButton = (LoadingButton) findViewById(R.id.dms_first_action);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, title);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitle);
    }

    /**
     * Runs the stored done callback, if there is one, and always returns false, so the step flow
     * does not move on by itself; the callback decides where to go.
     */
    @Override
    public boolean canProceed() {
        if (getDoneInterface() != null) {
            getDoneInterface().done();
        }
        return false;
    }

    @Override
    public void setDoneInterface(final Completable doneInterface) {
        // Storing the callback in the base page is what lets canProceed reach it.
        super.setDoneInterface(doneInterface);
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(final View view) {
                doneInterface.done();
            }
        });
    }

    public void setOnFirstAction(final Completable completable) {
        // Sets the button visible before wiring it; the message page never calls this, so its
        // button keeps the layout's own visibility.
        firstActionButton.setVisibility(VISIBLE);
        firstActionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(final View view) {
                completable.done();
            }
        });
    }

    public void setContent(final String t, final String s, final String sendBtn) {
        title.setText(t);
        subtitle.setText(s);
        // A null or empty label keeps the button's existing text.
        if (!TextUtils.isEmpty(sendBtn)) {
            sendButton.setText(sendBtn);
        }
    }
}
