/*
 * Last page of the flow, with a share button and a back link. bindBackLink attaches both listeners
 * and picks the back-link label by where the user came from. The title and subtitle only get their
 * fonts here.
 */
package com.evleto.android.core.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class GroupShareStep extends StepFlowPage {

    private LormevoActionButton shareButton;
    private TextView backLink;

    public GroupShareStep(Context context) {
        this(context, null);
    }

    public GroupShareStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupShareStep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.group_share_step, this);
        setBackgroundColor(0xffffffff);

        backLink = (TextView) findViewById(R.id.gss_back_link);

        TextView title = (TextView) findViewById(R.id.gss_title);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, title);

        TextView subtitle = (TextView) findViewById(R.id.gss_subtitle);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitle);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, backLink);

        shareButton = (LormevoActionButton) findViewById(R.id.gss_btn_share);
    }

    public void bindBackLink(boolean usesCart, OnClickListener shareListener, OnClickListener backListener) {
        backLink.setOnClickListener(backListener);
        // true picks the back-to-cart label, false the back-to-menu label.
        backLink.setText(usesCart ? R.string.groupFlow_share_backCart : R.string.groupFlow_share_backMenu);
        // The underline is applied each time a label is bound.
        Dimens.INSTANCE.underline(backLink);

        shareButton.setOnClickListener(shareListener);
    }
}
