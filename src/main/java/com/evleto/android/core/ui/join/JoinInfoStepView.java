/*
 * Static information page of the join flow, added by JoinFlowView only when the transaction is not
 * synced. It inflates its layout on a white background and applies the light sans face to its
 * title and subtitle; it has no data binding or callbacks.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class JoinInfoStepView extends StepFlowPage {
    private TextView titleView;
    private TextView subtitleView;

    public JoinInfoStepView(Context context) {
        this(context, null, 0);
    }

    public JoinInfoStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.join_info_step, this);

        setBackgroundColor(Color.WHITE);

        titleView = (TextView) findViewById(R.id.jis_title);
        subtitleView = (TextView) findViewById(R.id.jis_subtitle);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleView, subtitleView);
    }
}
