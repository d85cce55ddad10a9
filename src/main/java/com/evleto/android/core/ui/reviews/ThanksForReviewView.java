/*
 * Inflates a thank-you layout and applies the regular sans font to its title; it holds no other
 * state.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class ThanksForReviewView extends FrameLayout {

    private TextView titleView;

    public ThanksForReviewView(Context context) {
        this(context, null);
    }

    public ThanksForReviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the layout and font are set up whether the view is created
     * in code or from XML.
     */
    public ThanksForReviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.thanks_for_review_view, this);
        titleView = (TextView) findViewById(R.id.tfrv_title);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, titleView);
    }

    public void setRating(int rating) {

    }
}
