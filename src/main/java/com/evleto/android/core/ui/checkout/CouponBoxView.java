/*
 * Reuses the cart's coupon row to display one coupon inside checkout. The only addition is
 * setCoupon, which hands the coupon to the parent's bind along with fixed extra arguments.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.util.AttributeSet;

import com.evleto.android.core.model.Order3;

/**
 * The coupon box of the coupon offer: the cart's coupon row, shown at once with the coupon's name
 * and value.
 */
public class CouponBoxView extends com.evleto.android.core.ui.cart.CouponView {

    public CouponBoxView(Context context) {
        super(context);
    }

    public CouponBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCoupon(Order3 coupon) {
        bind(coupon, true, null, false);
    }
}
