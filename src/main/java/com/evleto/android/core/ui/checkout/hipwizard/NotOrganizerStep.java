/*
 * Shows a fixed message built in code, offers no input, and reports false from handlesNext, as the
 * other input-free checkout steps do.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;

/**
 * Checkout step for a diner who is not the organiser: the organiser places the order, the diner
 * only confirms the selections.
 */
public class NotOrganizerStep extends WizardStepView {

    public NotOrganizerStep(Context context) {
        this(context, null);
    }

    public NotOrganizerStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotOrganizerStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextView message = new TextView(context);
        message.setText(R.string.checkout_notOrganizer_message);
        addView(message);
    }

    @Override
    public boolean handlesNext() {
        // Always false; nothing on this step can change that.
        return false;
    }
}
