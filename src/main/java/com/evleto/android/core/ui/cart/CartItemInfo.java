package com.evleto.android.core.ui.cart;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Basic info about one product in the cart.
 */
public interface CartItemInfo
{
    /**
     * Line shown for one cart item.
     */
    String getTitle();

    String getSubtitle();

    Drawable getIcon();

    boolean isChecked();

    Bitmap getBitmap();
}
