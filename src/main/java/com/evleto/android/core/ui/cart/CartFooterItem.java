/*
 * Simple cart footer row showing a text, an optional banner and an optional top line. Each call to
 * configure restyles it: an unconfirmed row gets the green footer drawable with white text, and
 * any other row gets the cached grey background with black text. The unconfirmed and hidden flags
 * are stored so that the CartFooter queries can report them.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class CartFooterItem extends FrameLayout implements CartFooter {

    private TextView textView;
    /**
     * Colours for the confirmed style, read once in the constructor; unconfirmed rows use white
     * text instead.
     */
    private int textColor;
    private int backgroundColor;
    private boolean unconfirmed;
    private boolean hidden;
    private TextView bannerView;
    /**
     * Holds the line added by the last configure call with topLine set, so that the next call can
     * remove it.
     */
    private View topLineView;

    public CartFooterItem(Context context) {
        this(context, null);
    }

    public CartFooterItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartFooterItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        backgroundColor = getResources().getColor(R.color.gray_bg);
        textColor = getResources().getColor(R.color.text_black);

        LayoutInflater.from(getContext()).inflate(R.layout.cart_footer_item, this);
        textView = (TextView) findViewById(R.id.cfi_text);
        bannerView = (TextView) findViewById(R.id.cfi_banner);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, textView, bannerView);
    }

    /**
     * width is used only as the width of the top line, and configure may be called again to
     * restyle the same view.
     */
    public void configure(int width, CharSequence str, CharSequence banner, boolean unconfirmed, boolean topLine, boolean hidden) {
        this.unconfirmed = unconfirmed;
        this.hidden = hidden;
        // Hidden uses INVISIBLE rather than GONE, so the row keeps its layout space.
        setVisibility(hidden ? INVISIBLE : VISIBLE);

        int color = unconfirmed ? Color.WHITE : textColor;

        if (unconfirmed) {
            setBackgroundResource(R.drawable.btn_green_dark_green_footer);
        } else {
            setBackgroundColor(backgroundColor);
        }

        textView.setText(str);
        textView.setTextColor(color);
        // Configuring again replaces the last call's 5 dp top line, or removes it.
        removeView(topLineView);
        if (topLine) {
            topLineView = new View(getContext());
            topLineView.setBackgroundResource(R.drawable.topline_transparent);
            // The line is pinned to the top with a height of 5 dp converted to pixels, over the
            // row's other content.
            addView(topLineView, new LayoutParams(width, CoreUtils.dpToPx(5), Gravity.TOP));
        }

        // A null or empty banner is set to GONE, so getBannerHeight measures a view that takes no
        // space.
        if (!TextUtils.isEmpty(banner)) {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setText(banner);
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isUnconfirmed() {
        return unconfirmed;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    public TextView getTextView() {
        return textView;
    }

    public int getBannerHeight() {
        return DisplayUtils.measureHeight(bannerView);
    }

}
