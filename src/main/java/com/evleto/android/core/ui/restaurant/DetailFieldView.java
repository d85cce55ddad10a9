/*
 * Shows a horizontal row with a styled label on one side and an empty container that callers fill
 * with their own child views. The constructors inflate the row layout into this view and look up
 * both parts once, so the setters can use them directly.
 */
package com.evleto.android.core.ui.restaurant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class DetailFieldView extends LinearLayout {
    private TextView labelView;
    private ViewGroup container;

    public DetailFieldView(Context context) {
        this(context, null);
    }

    public DetailFieldView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        inflate(context, R.layout.new_info_layout, this);

        labelView = (TextView) findViewById(R.id.df_label);
        container = (ViewGroup) findViewById(R.id.df_container);

        // The label gets the semi-bold sans face. The container's children keep whatever fonts the
        // caller gives them.
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD, labelView);
    }

    public void setLabel(String text) {
        labelView.setText(text);
    }

    /**
     * Callers add their value views to this group. The row itself never clears or replaces them.
     */
    public ViewGroup getContainer() {
        return container;
    }
}
