/*
 * A variant of DefenestrationView that inflates its own layout, with a title and a single redirect
 * link. The parent constructor calls initViews, so this override runs inside super(...) and
 * assigns the fields before setContent can be called. setContent shows the link only when a
 * secondary listener is given and ignores the primary one. animateIn does nothing here.
 */
package com.evleto.android.core.ui.home.limited;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.sharethemeal.ui.FontFile;
import com.lormevo.sharethemeal.ui.FontManager;

public class BrandedDefenestrationView extends DefenestrationView {

    /**
     * These fields must stay without initializers: initViews assigns them during the parent
     * constructor, and an initializer would run afterwards and reset them to null.
     */
    private TextView redirectView, titleView2;

    public BrandedDefenestrationView(Context context) {
        this(context, null);
    }

    public BrandedDefenestrationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandedDefenestrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        inflate(getContext(), R.layout.branded_defenestration_view, this);

        redirectView = (TextView) findViewById(R.id.bdf_redirect);
        titleView2 = (TextView) findViewById(R.id.bdf_title);

        int padding = getResources().getDimensionPixelSize(R.dimen.large_margin);
        // Vertical padding is a quarter of the horizontal one; for example, a 32 px margin gives 8
        // px above and below.
        int tagVerticalPadding = padding / 4;
        redirectView.setPadding(padding, tagVerticalPadding, padding, tagVerticalPadding);

        FontManager.getInstance().applyTypeface(FontFile.SANS_SEMI_BOLD, titleView2);
        FontManager.getInstance().applyTypeface(FontFile.SANS_SEMI_BOLD, redirectView);
    }

    @Override
    public void setContent(String title, View.OnClickListener primaryClick, View.OnClickListener secondaryClick) {
        final int padding = getResources().getDimensionPixelSize(R.dimen.large_margin);

        // An empty or null title keeps the title text from the layout.
        if (!TextUtils.isEmpty(title)) {
            titleView2.setText(title);
        }
        if (secondaryClick != null) {
            redirectView.setOnClickListener(secondaryClick);
            redirectView.setVisibility(VISIBLE);
        } else {
            redirectView.setVisibility(GONE);
        }

        // Shrinks the link text between the medium and nano sizes to fit the screen width minus
        // four large margins. This runs even when the link is hidden.
        CoreUtils.fitTextSize(CoreUtils.getScreenWidth() - padding * 4, redirectView,
                getResources().getDimensionPixelSize(R.dimen.text_size_medium),
                getResources().getDimensionPixelSize(R.dimen.text_size_nano), true);
    }

    @Override
    public void animateIn() {
        // do nothing
    }
}
