/*
 * Shows a stock warning badge and builds stock suffixes for styled text. updateStatus hides the
 * view for normal stock, and otherwise sets a low-stock or out-of-stock label with a matching
 * background and text colour. The static buildStatusText appends the same label, in brackets and
 * coloured, to a span builder, using the application context from CoreManager.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.StockInfo.Status;
import com.lormevo.android.widgets.util.Dimens;

public class StockTextView extends AppCompatTextView {
    public StockTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StockTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int padding = getResources().getDimensionPixelSize(R.dimen.main_margin);
        int paddingVert = getResources().getDimensionPixelSize(R.dimen.small_margin);
        setPadding(padding, paddingVert, padding, paddingVert);
    }

    /**
     * Statuses other than NORMAL, LOW and NONE leave the view as it was.
     */
    public void updateStatus(Status status) {
        if (status == Status.NORMAL) {
            setVisibility(GONE);
        } else if (status == Status.LOW) {
            setVisibility(VISIBLE);
            setText(R.string.menu_lowStock);
            setBackgroundResource(R.drawable.bg_warning_rounded);
            setTextColor(getResources().getColor(R.color.text_black));
        } else if (status == Status.NONE) {
            setVisibility(VISIBLE);
            setText(R.string.menu_outOfStock);
            setBackgroundResource(R.drawable.bg_red_rounded);
            setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Callers must use the returned builder, which may be a new one; for NORMAL stock the input
     * comes back unchanged. Passing -1 as colorToReset keeps the existing text as it is.
     */
    public static SpannableStringBuilder buildStatusText(Status status, SpannableStringBuilder builder,
                                                         int colorToReset) {
        Context context = CoreManager.getInstance().getApplication();
        if (status == Status.LOW) {
            builder = Dimens.INSTANCE.appendColoredText(builder,
                    "(" + context.getString(R.string.menu_lowStock) + ")",
            context.getResources().getColor(R.color.warning));
        } else if (status == Status.NONE) {
            // For out of stock, the existing text is copied as a plain string and recoloured in
            // colorToReset, which drops any spans it carried, before the suffix is appended.
            if (colorToReset != -1) {
                String str = builder.toString();
                builder = Dimens.INSTANCE.appendColoredText(new SpannableStringBuilder(), str,
                        colorToReset);
            }
            builder = Dimens.INSTANCE.appendColoredText(builder,
                    "(" + context.getString(R.string.menu_outOfStock) + ")",
                            context.getResources().getColor(R.color.dark_red));
        }
        return builder;
    }
}
