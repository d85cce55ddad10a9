/*
 * Horizontal row with a label and a value, both drawn in the light sans face, and set together by
 * one call. The constructors inflate the layout into this view and look up both text views once.
 */
package com.evleto.android.core.ui.restaurant;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class TwoLabelView extends LinearLayout {
    private TextView labelView;
    private TextView valueView;

    public TwoLabelView(Context context) {
        this(context, null);
    }

    public TwoLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.two_label_view, this);

        labelView = (TextView)findViewById(R.id.tlv_label);
        valueView = (TextView)findViewById(R.id.tlv_value);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, labelView, valueView);
    }

    /**
     * Both texts are replaced on every call. To show an empty value, pass an empty string.
     */
    public void setLabelAndValue(String label, String value) {
        this.labelView.setText(label);
        this.valueView.setText(value);
    }
}
