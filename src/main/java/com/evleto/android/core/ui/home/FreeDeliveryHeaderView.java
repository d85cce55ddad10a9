/*
 * Horizontal header strip that shows one line of free-delivery text on its own background color.
 * bind fills in the text, sizes it against the screen width, and makes the whole strip open a
 * terms link when tapped.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class FreeDeliveryHeaderView extends LinearLayout {

    /**
     * Primary header text
     */
    private TextView titleView;

    public FreeDeliveryHeaderView(Context context) {
        this(context, null);
    }

    public FreeDeliveryHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout place_free_delivery_header_view must contain pfdhv_text, which gets the semi-bold
     * sans font once, here.
     */
    public FreeDeliveryHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.free_delivery_bg));
        inflate(context, R.layout.place_free_delivery_header_view, this);
        titleView = findViewById(R.id.pfdhv_text);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD, titleView);
    }

    public void bind(String mainText, final String termsUrl) {
        // Padding is horizontal only, with big_margin on each side and zero above and below, and
        // it is set again on every bind call.
        int paddingH = getResources().getDimensionPixelSize(R.dimen.big_margin);
        setPadding(paddingH, 0, paddingH, 0);

        titleView.setText(mainText);

        // The width passed for fitting is the screen width minus six big_margin values; the small
        // and nano text size dimensions are the next two arguments.
        CoreUtils.fitTextSizeToAll(CoreUtils.getScreenWidth()
                        - getResources().getDimensionPixelSize(R.dimen.big_margin) * 6,
                getResources().getDimensionPixelSize(R.dimen.text_size_small),
                getResources().getDimensionPixelSize(R.dimen.text_size_nano),
                new TextView[]{titleView});

        // termsUrl is captured at each bind, so a later bind replaces both the text and the link
        // the strip opens.
        setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                IntentFactory.openUrl(v.getContext(), termsUrl);
            }
        });
    }

}
