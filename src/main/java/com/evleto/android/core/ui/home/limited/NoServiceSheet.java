/*
 * Hosts a NoServiceView on a light background inside a header dialog with a close icon. bind
 * forwards the venue and listener with animation turned on. handleBack forwards the back press,
 * which the dialog itself does not handle, so an open email sheet can be closed first.
 */
package com.evleto.android.core.ui.home.limited;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.utils.analytics.AnalyticsProperties;
import com.lormevo.android.widgets.dialogs.HeaderDialogView;
import com.lormevo.android.widgets.drawables.DrawableFactory;

public class NoServiceSheet extends HeaderDialogView {

    private NoServiceView noServiceView;

    public NoServiceSheet(Context context) {
        this(context, null);
    }

    public NoServiceSheet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoServiceSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Back presses are left to handleBack, which returns true only while the email step is
        // open.
        setDisableBackKeyHandling(true);
        setCloseDrawable(DrawableFactory.INSTANCE.resourceStateDrawable(R.drawable.ic_close));

        noServiceView = new NoServiceView(context);
        noServiceView.setDarkBackground(false);
        addToContainer(noServiceView, false, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void bind(AnalyticsProperties analyticsProps, Venue venue, NoServiceListener listener, String source) {
        noServiceView.bind(analyticsProps, venue, listener, source, true);
    }

    public boolean handleBack() {
        return noServiceView.handleBack();
    }

}
