/*
 * Common contract for cart footers, covering confirmation and hidden state plus view properties
 * the cart changes.
 */
package com.evleto.android.core.ui.cart;

public interface CartFooter {
    boolean isUnconfirmed();

    boolean isHidden();

    void setClickable(boolean b);

    void setX(float x);

    float getAlpha();

    Object getTag();

    void setAlpha(float v);
}
