/*
 * Shows a yellow warning strip from the updated_stocks_warning layout, whose reload icon doubles
 * as a loading indicator. showLoading starts a spinner animator on the icon, and hideLoading
 * cancels it and restores the refresh drawable.
 */
package com.evleto.android.core.ui.widgets;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class UpdatedStocksWarning extends LinearLayout implements LoadingController {

    private ImageView reloadIcon;
    private boolean loading;
    private Animator spinner;

    public UpdatedStocksWarning(Context context) {
        this(context, null);
    }

    public UpdatedStocksWarning(Context context, AttributeSet attrs) {
        // Both shorter constructors end up here with defStyleAttr 0.
        this(context, attrs, 0);
    }

    public UpdatedStocksWarning(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.updated_stocks_warning, this);
        this.setBackgroundColor(getResources().getColor(R.color.yellow_warning));
        int p = getResources().getDimensionPixelSize(R.dimen.big_margin);
        // Horizontal padding is the full big_margin and vertical padding is half of it, so 24 px
        // gives 24 left and right and 12 top and bottom.
        this.setPadding(p,p/2,p,p/2);

        reloadIcon = (ImageView) findViewById(R.id.usw_reload);
        TextView message = (TextView) findViewById(R.id.usw_message);

        FontLoader fontLoader = FontLoader.Companion.getInstance();
        fontLoader.applyFont(FontFace.SANS_LIGHT, message);
    }

    @Override
    public void showLoading() {
        this.loading = true;
        // The returned animator is kept so that hideLoading can cancel it.
        spinner = TextLoadingHelper.INSTANCE.startSpinner(reloadIcon, getResources().getDrawable(R.drawable.loading_rotate_reload));
    }

    @Override
    public void hideLoading(Runnable autoHideDelayer) {
        this.loading = false;
        if (spinner != null) {
            spinner.cancel();
        }
        // The static refresh icon replaces the spinner drawable whether or not a spinner was
        // running.
        reloadIcon.setImageResource(R.drawable.ic_refresh);
    }
}
