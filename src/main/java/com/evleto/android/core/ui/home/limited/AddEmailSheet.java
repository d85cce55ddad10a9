/*
 * Wraps a UserInputView in a header dialog with a close icon so it can be shown as a sheet for
 * entering an email. The constructor builds the content once. showContent then configures it for a
 * mode, callbacks and source. handleBack passes the back press on to the content, so callers must
 * route back presses through it because the dialog's own back-key handling is switched off.
 */
package com.evleto.android.core.ui.home.limited;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.analytics.AnalyticsProperties;
import com.lormevo.android.widgets.dialogs.HeaderDialogView;
import com.lormevo.android.widgets.drawables.DrawableFactory;

public class AddEmailSheet extends HeaderDialogView {

    private UserInputView content;

    public AddEmailSheet(Context context) {
        this(context, null);
    }

    public AddEmailSheet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddEmailSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDisableBackKeyHandling(true);
        setCloseDrawable(DrawableFactory.INSTANCE.resourceStateDrawable(R.drawable.ic_close));

        content = new UserInputView(context);
        addToContainer(content, false, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showContent(AnalyticsProperties analyticsProps, UserInputView.Mode mode, UserInputView.UserInputCallbacks callbacks, String source, boolean animate) {
        if (animate) {
            // The header is hidden only when animating; with animate false it keeps its current
            // state.
            toggleHeader(false);
        }
        content.setup(analyticsProps, mode, callbacks, source);
    }

    public boolean handleBack() {
        return content.handleBack();
    }
}
