/*
 * Quantity display for an options footer: after inflation it finds the label and value views and
 * gives the value a circular background. setQuantity stores and shows only positive numbers; zero
 * or negative input is ignored, and the previous number stays.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;

public class NewSelectQuantityView extends LinearLayout {

    private int quantity;
    private TextView quantityLabel;
    private TextView quantityValue;

    public NewSelectQuantityView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        quantityLabel = (TextView) findViewById(R.id.opts_footer_quantity_label);
        quantityValue = (TextView) findViewById(R.id.opts_footer_quantity_value);
        quantityValue.setBackgroundResource(R.drawable.btn_circle);
    }

    public void setQuantity(int quantity) {
        if (quantity > 0) {
            this.quantity = quantity;

            quantityValue.setText(String.valueOf(quantity));
        }
    }

}
