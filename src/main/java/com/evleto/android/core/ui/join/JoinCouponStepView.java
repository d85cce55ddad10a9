/*
 * Shows the coupon page of the join flow. It inflates a layout with a title, a subtitle and an
 * underlined no-promotion link. bindCoupon fills the texts from a deal's booking and attaches a
 * click handler to the link. JoinFlowView builds this page only for a pending transaction and uses
 * that handler to end the join without a coupon.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Order3;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class JoinCouponStepView extends StepFlowPage {
    private TextView titleView;
    private TextView subtitleView;
    private TextView noPromotionView;

    public JoinCouponStepView(Context context) {
        this(context, null, 0);
    }

    public JoinCouponStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.join_coupon_step, this);

        setBackgroundColor(Color.WHITE);

        titleView = (TextView) findViewById(R.id.jcs_title);
        subtitleView = (TextView) findViewById(R.id.jcs_subtitle);
        noPromotionView = (TextView) findViewById(R.id.jcs_no_promotion);
        Dimens.INSTANCE.underline(noPromotionView);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleView, subtitleView, noPromotionView);
        // Runs after the light face was applied to all three views, so the link ends with the
        // regular face from this later call.
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, noPromotionView);
    }

    /**
     * Title and subtitle both come from deal.getBooking(), so the deal passed in must carry a
     * booking.
     */
    public void bindCoupon(Order3 deal, View.OnClickListener onNoCouponClicked) {
        titleView.setText(deal.getBooking().getName());
        subtitleView.setText(deal.getBooking().getDescription());
        noPromotionView.setOnClickListener(onNoCouponClicked);
    }
}
