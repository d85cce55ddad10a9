/*
 * Hosts a standalone login step as one page of a step flow, configured with a title, guest-option
 * text, validation and a visible guest choice. Completion, back handling and teardown are all
 * passed through to the wrapped step.
 */
package com.evleto.android.core.ui.group;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.checkout.hipwizard.auth.StandaloneLoginStep;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.stepflow.StepFlowPage;

public class GroupLoginView extends StepFlowPage {

    private StandaloneLoginStep loginStep;

    public GroupLoginView(Context context) {
        this(context, null, 0);
    }

    public GroupLoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xffffffff);

        Bundle b = new Bundle();
        b.putString("title_message", getContext().getResources().getString(R.string.auth_start_title));
        b.putString("guest_text", getContext().getResources().getString(R.string.auth_start_guestForGroup));
        b.putBoolean("show_validation", true);
        b.putBoolean("show_guest", true);

        loginStep = new StandaloneLoginStep(context);
        loginStep.setBundle(b);

        // The -1 values are MATCH_PARENT, so the login step fills the page.
        addView(loginStep, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public void setDoneInterface(Completable doneInterface) {
        loginStep.setDoneInterface(doneInterface);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The wrapped step is destroyed once the page leaves the window.
        loginStep.destroy();
    }

    @Override
    public boolean canProceed() {
        // Whether the flow may move on is whatever the login step's back handling reports.
        return loginStep.handleBack();
    }
}
