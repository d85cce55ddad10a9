/*
 * Intro page whose graphic, rows and texts change with the kind of order. showWelcomeVariant makes
 * two decisions in sequence. The free-delivery flag first chooses between the graphic and the two
 * explanatory rows. Then the first true flag among express lunch, catering and maximum delivery
 * fee picks the texts, with a default set when none is true.
 */
package com.evleto.android.core.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class GroupWelcomeStep extends StepFlowPage {

    private TextView title, subtitle, bannerText;
    private ImageView graphic;

    public GroupWelcomeStep(Context context) {
        this(context, null);
    }

    public GroupWelcomeStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupWelcomeStep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.group_welcome_step, this);
        setBackgroundColor(0xffffffff);

        title = (TextView) findViewById(R.id.gws_title);
        subtitle = (TextView) findViewById(R.id.gws_subtitle);
        bannerText = (TextView) findViewById(R.id.gws_banner_text);
        graphic = (ImageView) findViewById(R.id.gws_graphic);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, title, subtitle);
    }

    public void showWelcomeVariant(boolean hasFreeDelivery, boolean isExpressLunch, boolean isCateringOrder, boolean maxDeliveryFee) {
        if (hasFreeDelivery) {
            graphic.setVisibility(VISIBLE);
            findViewById(R.id.gws_first_row).setVisibility(GONE);
            findViewById(R.id.gws_second_row).setVisibility(GONE);
        } else {
            graphic.setVisibility(GONE);
            findViewById(R.id.gws_first_row).setVisibility(VISIBLE);
            findViewById(R.id.gws_second_row).setVisibility(VISIBLE);
        }

        // Express lunch takes precedence over catering, and catering over the delivery-fee case;
        // with isExpressLunch and maxDeliveryFee both true, only the express texts are shown and
        // the banner is left as it was.
        if (isExpressLunch) {
            title.setText(getResources().getString(R.string.groupFlow_quickGuide_title_expressLunch));
            subtitle.setText(getResources().getString(R.string.groupFlow_quickGuide_subtitle_expressLunch));
        } else if (isCateringOrder) {
            title.setText(getResources().getString(R.string.groupFlow_quickGuide_title_dineOut));
            subtitle.setText(getResources().getString(R.string.groupFlow_quickGuide_subtitle_dineOut));
        } else if (maxDeliveryFee) {
            // The banner string is upper-cased and then spaced out by CoreUtils before display.
            bannerText.setText(CoreUtils.spaceOutText((CharSequence) getResources().getString(R.string.freeDelivery_groupOrder_bannerText).toUpperCase()));
            // The banner is only ever made visible here; no branch hides it, so it stays shown
            // across later calls.
            bannerText.setVisibility(VISIBLE);
            int padding = getResources().getDimensionPixelSize(R.dimen.big_main_margin);
            bannerText.setPadding(padding, 0, padding, 0);

            title.setText(getResources().getString(R.string.freeDelivery_groupOrder_title));
            subtitle.setText(getResources().getString(R.string.groupFlow_quickGuide_subtitle));
            // This branch overrides the free-delivery choice above: the graphic is shown and both
            // rows are hidden even when hasFreeDelivery is false.
            graphic.setImageResource(R.drawable.img_free_delivery);
            graphic.setVisibility(VISIBLE);
            findViewById(R.id.gws_first_row).setVisibility(GONE);
            findViewById(R.id.gws_second_row).setVisibility(GONE);
        } else {

            title.setText(getResources().getString(R.string.groupFlow_quickGuide_title));
            subtitle.setText(getResources().getString(R.string.groupFlow_quickGuide_subtitle));
        }
    }
}
