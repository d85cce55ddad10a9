/*
 * A white step page that shows a title, a subtitle, a footer, an optional tappable link line and
 * two action buttons, all filled in by one call. setDiscount takes a venue's info and passes its
 * fields to bindContent, which writes the texts and connects both buttons to listeners from the
 * caller, so the page has no click logic of its own. The views are looked up once in the
 * constructor, so setDiscount works only after construction has inflated the layout.
 */
package com.evleto.android.core.ui.group;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.utils.IntentFactory;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class GroupDiscountView extends StepFlowPage {

    private TextView titleView, subtitleView, footerView, footerLinkView;
    private LormevoActionButton firstButton, secondButton;

    public GroupDiscountView(Context context) {
        this(context, null);
    }

    public GroupDiscountView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupDiscountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated into this view before the findViewById calls below, because
        // they search this view's children.
        inflate(context, R.layout.group_discount_step, this);
        setBackgroundColor(Color.WHITE);

        titleView = (TextView) findViewById(R.id.gps_title);
        subtitleView = (TextView) findViewById(R.id.gps_subtitle);
        footerView = (TextView) findViewById(R.id.gps_footer);
        footerLinkView = (TextView) findViewById(R.id.gps_footer_link);
        firstButton = (LormevoActionButton) findViewById(R.id.gps_first_button);
        secondButton = (LormevoActionButton) findViewById(R.id.gps_second_button);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, titleView);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitleView, footerView, footerLinkView);
    }

    /**
     * The venue fields are passed in this order: street becomes the title, unit the subtitle,
     * state the footer, city the first button's text, zip the link label, and country the URL that
     * opens when the link is tapped.
     */
    public void setDiscount(final Venue.VenueInfo info, View.OnClickListener addEmployerListener, View.OnClickListener useEmailListener) {
        bindContent(info.getStreet(),info.getUnit(),info.getState(),info.getCity(), info.getZip(), info.getCountry(), addEmployerListener, useEmailListener);
    }

    private void bindContent(String title, String subtitle, String footer, String buttonFooter, String linkName, final String link, OnClickListener addEmployerListener, OnClickListener useEmailListener) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // With a null or empty link label, the link line is hidden instead of showing an empty
        // clickable span.
        if (!TextUtils.isEmpty(linkName)) {
            SpannableString dest = new SpannableString(linkName);
            dest.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    IntentFactory.openUrl(getContext(), link);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Colors the link text with the app's main color after the default link
                    // styling has been applied.
                    ds.setColor(getResources().getColor(R.color.main_color));
                }
            }, 0, linkName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            footerLinkView.setText(dest);
            // Without LinkMovementMethod, the TextView would not deliver taps to the
            // ClickableSpan.
            footerLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            footerLinkView.setVisibility(GONE);
        }
        footerView.setText(footer);

        firstButton.setCustomText(buttonFooter);
        firstButton.setOnClickListener(addEmployerListener);
        secondButton.setOnClickListener(useEmailListener);
    }
}
