/*
 * Result page of the join flow whose title, subtitle and graphic are set after construction
 * through showResult. JoinFlowView.submitJoin calls it with the success or the error set of
 * resources just before navigating to this page.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class JoinSuccessStepView extends StepFlowPage {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView graphicView;

    public JoinSuccessStepView(Context context) {
        this(context, null, 0);
    }

    public JoinSuccessStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.join_success_step, this);

        setBackgroundColor(Color.WHITE);

        titleView = (TextView) findViewById(R.id.jss_title);
        subtitleView = (TextView) findViewById(R.id.jss_subtitle);
        graphicView = (ImageView) findViewById(R.id.jss_graphic);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleView, subtitleView);
    }

    /**
     * All three arguments are resource IDs (string, string, drawable), not literal text or images.
     */
    public void showResult(int title, int msg, int img) {
        titleView.setText(title);
        subtitleView.setText(msg);
        graphicView.setImageResource(img);
    }
}
