/*
 * A footer bar with one text label that serves as the review flow's action button. setLabel shows
 * the text uppercased and spaced out. showLoading and hideLoading switch the label between a
 * disabled loading state and its normal enabled state.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class ReviewFooterView extends FrameLayout implements LoadingController {
    private TextView label;
    private boolean loading;

    public ReviewFooterView(Context context) {
        this(context, null);
    }

    public ReviewFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.review_footer_view, this);

        setBackgroundResource(R.drawable.btn_green_dark_green_footer);

        label = (TextView) findViewById(R.id.rfv_footer_text);

        // The light sans font is applied once, when the view is built.
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_LIGHT, label);
    }

    public void setLabel(String labelText) {
        // labelText must not be null. It is uppercased before it is spaced out.
        label.setText(CoreUtils.spaceOutText((CharSequence) labelText.toUpperCase()));
    }

    @Override
    public void showLoading() {
        // The label is disabled while loading and re-enabled by hideLoading.
        label.setEnabled(false);
        TextLoadingHelper.INSTANCE.startLoadingFull(label, true, false, false, false, true, null);
        loading = true;
    }

    @Override
    public void hideLoading(Runnable runnable) {
        // Reverses showLoading: enables the label, stops the loading effect and clears the flag.
        label.setEnabled(true);
        TextLoadingHelper.INSTANCE.stopLoading(label);
        loading = false;
    }
}
