/*
 * Shows a fixed title and a message passed in through the bundle as a wizard step, and never
 * handles next itself.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class ItemsUnavailableStep extends WizardStepView {

    /**
     * The bundle key that setBundle reads. Callers put the message text under it.
     */
    public static final String ITEMS_UNAVAILABLE = "items_unavailable";

    private TextView txMessage;

    public ItemsUnavailableStep(Context context) {
        this(context, null);
    }

    public ItemsUnavailableStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemsUnavailableStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.items_unavailable, this, true);

        this.txMessage = (TextView) findViewById(R.id.iu_message);

        ((TextView) findViewById(R.id.iu_title)).setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
        this.txMessage.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);

        // The message is replaced each time a bundle is set. If the key is missing, getString
        // returns null and the message shows empty.
        txMessage.setText(bundle.getString(ITEMS_UNAVAILABLE));
    }

    @Override
    public boolean handlesNext() {
        // Always returns false, so this step never claims the next action.
        return false;
    }
}
