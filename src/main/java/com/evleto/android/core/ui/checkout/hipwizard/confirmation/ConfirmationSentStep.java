/*
 * Final screen of the confirmation flow. It inflates ckt_confirmation_sent, styles the title, the
 * subtitle and an underlined close link, and routes the ways out of the flow. Tapping the link
 * sends a GO_NEXT result to the confirmation wizard, while the back key fires CART_CLOSE instead.
 */
package com.evleto.android.core.ui.checkout.hipwizard.confirmation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * Confirmation Sent step implementation.
 */
public class ConfirmationSentStep
        extends WizardStepView {
    private TextView txClose;

    public ConfirmationSentStep(Context context) {
        this(context, null);
    }

    public ConfirmationSentStep(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.ckt_confirmation_sent, this);

        txClose = findViewById(R.id.ccs_go_to_cart);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.ccs_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.ccs_subtitle), txClose);

        Dimens.INSTANCE.underline(txClose);
        // The click goes through the debounced listener's doOnClick, which sends GO_NEXT rather
        // than closing the cart itself.
        txClose.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CONFIRMATION,
                        new StepResult(StepResult.StepAction.GO_NEXT));
            }
        });
    }

    @Override
    public boolean handleBack() {
        // Back closes the cart and returns true, reporting it as handled here, so this screen does
        // not step back to an earlier step.
        getSandBox().getSignalBus().fire(EventType.CART_CLOSE);
        return true;
    }
}
