/*
 * Failure screen view: every constructor chains to the three-argument one, which inflates the
 * generic_fail layout into this frame, keeps its text view and gives it the light sans typeface,
 * and setTitle only replaces that view's text.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * Generic Failure screen
 *
 */
public class GenericFailView extends FrameLayout {

    private TextView titleView;

    public GenericFailView(Context context) {
        this(context, null);
    }

    public GenericFailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenericFailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.generic_fail, this);
        // Cached once so setTitle needs no further lookup.
        this.titleView = (TextView) findViewById(R.id.gf_text);
        this.titleView.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }
}
