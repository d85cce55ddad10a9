/*
 * Page with two buttons for whether card payment is required. bindButtons supplies both click
 * listeners and all four texts. setPaymentRequired then marks exactly one button as selected to
 * show the current choice.
 */
package com.evleto.android.core.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class GroupPaymentsPreferencesStep extends StepFlowPage {

    private TextView title, subtitle;
    private LormevoActionButton requireButton, noRequireButton;

    public GroupPaymentsPreferencesStep(Context context) {
        this(context, null);
    }

    public GroupPaymentsPreferencesStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupPaymentsPreferencesStep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.group_payments_preferences_step, this);
        setBackgroundColor(0xffffffff);

        title = (TextView) findViewById(R.id.gcs_title);
        subtitle = (TextView) findViewById(R.id.gcs_subtitle);
        requireButton = (LormevoActionButton) findViewById(R.id.gcs_require_button);
        noRequireButton = (LormevoActionButton) findViewById(R.id.gcs_no_require_button);

        requireButton.setColorsAnimated(-1, -1, false);
        noRequireButton.setColorsAnimated(-1, -1, false);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, title);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitle);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, noRequireButton, requireButton);
    }

    /**
     * Each call replaces the listeners and texts set by any earlier call.
     */
    public void bindButtons(OnClickListener requireListener, OnClickListener noRequireListener, String headerTitle, String headerSubtitle, String requireBy, String requireNotBy) {
        requireButton.setOnClickListener(requireListener);
        noRequireButton.setOnClickListener(noRequireListener);
        title.setText(headerTitle);
        subtitle.setText(headerSubtitle);

        requireButton.setCustomText(requireBy);
        noRequireButton.setCustomText(requireNotBy);
    }

    /**
     * Exactly one button ends up selected: true selects the require button, false selects the
     * other.
     */
    public void setPaymentRequired(boolean payCard) {
        if (payCard) {
            requireButton.setSelected(true);
            noRequireButton.setSelected(false);
        } else {
            requireButton.setSelected(false);
            noRequireButton.setSelected(true);
        }
    }
}
