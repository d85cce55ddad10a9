/*
 * Static information page: it inflates its layout on a white background and sets a light sans font
 * on the title and subtitle. It has no bindings or state beyond these two views.
 */
package com.evleto.android.core.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class GroupNoLabelStep extends StepFlowPage {

    private TextView title, subtitle;

    public GroupNoLabelStep(Context context) {
        this(context, null);
    }

    public GroupNoLabelStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain into this one.
     */
    public GroupNoLabelStep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.group_no_label_step, this);
        setBackgroundColor(0xffffffff);

        title = (TextView) findViewById(R.id.gnls_title);
        subtitle = (TextView) findViewById(R.id.gnls_subtitle);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, title, subtitle);
    }

}
