/*
 * Horizontal header strip with one line of group-order text, built and sized the same way as the
 * free-delivery header. Its tap action comes from the caller instead of a fixed link.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class GroupOrderHeaderView extends LinearLayout {

    /**
     * Primary header text
     */
    private TextView titleView;

    public GroupOrderHeaderView(Context context) {
        this(context, null);
    }

    public GroupOrderHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupOrderHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // Reuses the free-delivery background color, and its layout must provide the same
        // pfdhv_text id for the title.
        setBackgroundColor(getResources().getColor(R.color.free_delivery_bg));
        inflate(context, R.layout.place_group_order_header_view, this);
        titleView = findViewById(R.id.pfdhv_text);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD, titleView);
    }

    public void bind(String mainText, final OnClickListener listener) {
        int paddingH = getResources().getDimensionPixelSize(R.dimen.big_margin);
        setPadding(paddingH, 0, paddingH, 0);

        titleView.setText(mainText);

        // Text is fitted to the screen width minus six big_margin values, with the same small and
        // nano size arguments as the free-delivery header.
        CoreUtils.fitTextSizeToAll(CoreUtils.getScreenWidth()
                        - getResources().getDimensionPixelSize(R.dimen.big_margin) * 6,
                getResources().getDimensionPixelSize(R.dimen.text_size_small),
                getResources().getDimensionPixelSize(R.dimen.text_size_nano),
                new TextView[]{titleView});

        // The listener goes on the whole strip and replaces any listener set by an earlier bind.
        setOnClickListener(listener);
    }

}
