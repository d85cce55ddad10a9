/*
 * Shows a confirmation message and authorized and charged amount rows in a vertical layout
 * inflated from ckt_confirmation_info_view. The constructor binds the text views and applies fonts
 * once. showInfo then sets the authorized amount and uses isPrepaid to decide whether the message,
 * its separator and the charged-amount row are shown.
 */
package com.evleto.android.core.ui.checkout.hipwizard.confirmation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * View showing the confirmation message and the authorized amount.
 */
public class ConfirmationInfoView
        extends LinearLayout {
    private TextView messageView;
    private TextView authorizedValueView;
    private TextView chargedValueView;


    public ConfirmationInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfirmationInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.ckt_confirmation_info_view, this);

        messageView = (TextView) findViewById(R.id.cci_message);
        chargedValueView = (TextView) findViewById(R.id.cci_charged_value);
        authorizedValueView = (TextView) findViewById(R.id.cci_authorized_value);


        // The message and both labels get the light face, and the two values get the regular one.
        FontLoader.Companion.getInstance().applyFont(
                FontFace.SANS_LIGHT,
                messageView,
                (TextView) findViewById(R.id.cci_authorized_label),
                (TextView) findViewById(R.id.cci_charged_label)
        );
        FontLoader.Companion.getInstance().applyFont(
                FontFace.SANS_REGULAR,
                authorizedValueView,
                chargedValueView
        );
    }

    /**
     * When isPrepaid is true, the three message-related views are hidden and message is ignored.
     * When it is false, the text is set and the same three views are made visible again, so a
     * reused view always follows the latest flag. The authorized value is set in both cases.
     */
    public void showInfo(String message, String authorizedValue, boolean isPrepaid) {
        authorizedValueView.setText(authorizedValue);

        if (isPrepaid) {
            messageView.setVisibility(GONE);
            findViewById(R.id.cci_message_separator).setVisibility(GONE);
            findViewById(R.id.cci_charge_amount).setVisibility(GONE);

        } else {
            messageView.setText(message);
            messageView.setVisibility(VISIBLE);
            findViewById(R.id.cci_message_separator).setVisibility(VISIBLE);
            findViewById(R.id.cci_charge_amount).setVisibility(VISIBLE);
        }
    }
}
