/*
 * Inflates the coupon layout and keeps its title, coupon box and apply button, then fills them
 * from an order when bindCoupon is called. The constructor looks up all three child views, so
 * bindCoupon can be called any time after construction. The ButtonStyle passed to bindCoupon
 * decides whether the apply button is hidden, restyled as a plain text link, or left as it is.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class CouponView extends FrameLayout {

    /**
     * Chooses how bindCoupon presents the apply button; FULL_WIDTH keeps the layout's own button
     * look.
     */
    public enum ButtonStyle {
        FULL_WIDTH,
        NONE,
        LINK
    }

    private TextView title;
    private CouponBoxView couponBox;
    private CustomButton applyButton;

    public CouponView(Context context) {
        this(context, null);
    }

    public CouponView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CouponView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.coupon_view, this);
        setBackgroundColor(getResources().getColor(R.color.white));
        title = (TextView) findViewById(R.id.cv_title);
        couponBox = (CouponBoxView) findViewById(R.id.cv_coupon);
        applyButton = (CustomButton) findViewById(R.id.cv_apply_coupon);
        applyButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_LIGHT, title);
    }

    /**
     * The order must have a booking, because its name is read without a null check. The click
     * listener and text are set before the style switch, so a button hidden with NONE still
     * carries them.
     */
    public void bindCoupon(Order3 order, View.OnClickListener listener, String buttonText, ButtonStyle buttonStyle) {
        title.setText(order.getBooking().getName());
        applyButton.setOnClickListener(listener);
        couponBox.setCoupon(order);
        applyButton.setCustomText(buttonText);

        switch (buttonStyle) {
            case NONE:
                // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
                applyButton.setVisibility(GONE);
                break;
            case LINK:
                // Removing the background and padding and turning off all caps makes the button
                // read as inline link text. FULL_WIDTH undoes none of this, so a view bound with
                // LINK keeps that look when it is bound again with FULL_WIDTH.
                applyButton.setBackgroundDrawable(null);
                applyButton.setTextColor(getResources().getColorStateList(R.color.br_splash_green_dark_green));
                applyButton.setAllCaps(false);
                applyButton.setPadding(0, 0, 0, 0);
                break;
            case FULL_WIDTH:
            default:
                break;
        }
    }

}
