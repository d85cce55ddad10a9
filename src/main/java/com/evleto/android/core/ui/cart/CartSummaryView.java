package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.DescriptionRow;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

/**
 * A vertical list of label/value rows for cart amounts. Callers describe rows as `SummaryRow`
 * values and `addRows` turns each into a `DescriptionRow` or adds its custom view. `addTotal`
 * appends a total or balance-due line. `showLoading` wipes the list and shows one loading row, and
 * `hideLoading` removes that row, so rows have to be added again after loading ends. `formatValue`
 * picks between a row's text value and its formatted amount with optional suffix.
 */
public class CartSummaryView extends LinearLayout implements LoadingController {

    private int margin;

    private int blackColor;
    private int subtitleColor;
    private DescriptionRow loadingView;

    /**
     * 0 means "not measured yet"; `getRowHeight` fills it on first use.
     */
    private int rowHeightCache;

    /**
     * One row: an amount, a ready-made text value, an amount with emphasis and separator flags, or
     * a custom view. A set custom view overrides every other field.
     */
    public static class SummaryRow {

        private String label;
        private double amount;
        private boolean emphasized;
        private boolean separated;
        /**
         * Appended after the formatted amount as " + suffix"; it is ignored when the row has a
         * non-empty text value.
         */
        private String suffix;
        private CharSequence valueText;
        private View customView;

        public SummaryRow(String label, double amount) {
            this.label = label;
            this.amount = amount;
        }


        public SummaryRow(String label, CharSequence valueText) {
            this.label = label;
            this.valueText = valueText;
        }

        public SummaryRow(String label, double amount, boolean emphasized, boolean separated) {
            this.label = label;
            this.amount = amount;
            this.emphasized = emphasized;
            this.separated = separated;
        }

        public SummaryRow(View customView) {
            this.customView = customView;
        }

        public String getLabel() {
            return label;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public CharSequence getValueText() {
            return valueText;
        }

        public double getAmount() {
            return amount;
        }

        public boolean isEmphasized() {
            return emphasized;
        }

        public boolean hasSeparator() {
            return separated;
        }

        public String getSuffix() {
            return suffix;
        }

        public boolean hasCustomView() {
            return customView != null;
        }
    }

    public CartSummaryView(Context context) {
        this(context, null);
    }

    public CartSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        blackColor = getResources().getColor(R.color.text_black);
        subtitleColor = getResources().getColor(R.color.subtitle_text);
        setBackgroundResource(R.drawable.bg_top_separator);

        margin = this.getResources().getDimensionPixelSize(R.dimen.main_margin);
        // Top and bottom padding equal the main margin, and there is no side padding.
        int offset = 0;
        int qualityMargin = margin;
        this.setPadding(0, qualityMargin, offset, qualityMargin);
    }

    public void addRows(List<SummaryRow> rowHolders) {
        for (SummaryRow row : rowHolders) {
            if (row.hasCustomView()) {
                // The custom view is read directly because the row has no getter for it, and it is
                // added with default layout params.
                addView(row.customView);
            } else {

                DescriptionRow rowView = new DescriptionRow(getContext(), row.getLabel(), formatValue(row), R.style.CartDiscountSubtitle, FontFace.SANS_LIGHT, FontFace.SANS_REGULAR);
                // Emphasis switches both label and value to the regular face in black, overriding
                // the light label face and subtitle style.
                if (row.isEmphasized()) {
                    rowView.getTxFirst().setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
                    rowView.getTxFirst().setTextColor(getContext().getResources().getColor(R.color.text_black));
                    rowView.getTxSecond().setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
                    rowView.getTxSecond().setTextColor(getContext().getResources().getColor(R.color.text_black));
                }
                // A separated row gets a top margin, the separator line as background, and top
                // padding so its text sits below the line.
                if (row.hasSeparator()) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lp.topMargin = margin;
                    rowView.setBackgroundResource(R.drawable.bg_top_separator);
                    rowView.setPadding(0, margin, 0, 0);
                    addView(rowView, lp);
                } else {
                    addView(rowView);
                }
            }
        }
    }

    @Override
    public void showLoading() {
        // Removes every existing row, not just an old loading row.
        removeAllViews();
        loadingView = new DescriptionRow(getContext(), "", null, R.style.CartDiscountTitle);
        TextLoadingHelper.INSTANCE.startLoading(loadingView.getTxSecond(), false, false, null);
        addView(loadingView);
    }

    @Override
    public void hideLoading(Runnable runnable) {
        // The null check lets this run without a prior `showLoading` or twice in a row; the
        // runnable runs either way.
        if (loadingView != null) {
            TextLoadingHelper.INSTANCE.stopLoading(loadingView.getTxSecond());
            removeView(loadingView);
            loadingView = null;
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    public void addTotal(double amount, String suffix, boolean separator, boolean emphasize) {
        Spanned description;
        // A zero amount with a suffix shows only the suffix text. A zero amount without one shows
        // the formatted zero.
        if (amount == 0) {
            if (!TextUtils.isEmpty(suffix)) {
                description = new SpannedString(suffix);
            } else {
                description = PriceFormatter.getInstance().formatPriceWithSuffix(amount, null, "", blackColor);
            }
        } else {
            // A non-zero amount gets " + suffix" after the price, e.g. 12.5 with suffix "tip"
            // gives the formatted 12.5 followed by " + tip".
            description = PriceFormatter.getInstance().formatPriceWithSuffix(amount, null, TextUtils.isEmpty(suffix) ? "" : TextUtils.concat(" + ", suffix).toString(), blackColor);
        }

        // The label is "balance due" when emphasized and "total" otherwise, upper-cased with the
        // default locale.
        DescriptionRow rowView = new DescriptionRow(getContext(), (emphasize ? getContext().getString(R.string.order_balanceDue) : getContext().getString(R.string.cart_total)).toUpperCase(), description, R.style.CartDiscountTitle);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (separator) {
            lp.topMargin = margin;
            rowView.setBackgroundResource(R.drawable.bg_top_separator);
            rowView.setPadding(0, margin, 0, 0);
        }

        // Both sides always use the regular face, whatever the title style sets.
        rowView.getTxFirst().setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        rowView.getTxSecond().setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

        addView(rowView, lp);
    }

    private Spanned formatValue(SummaryRow row) {
        // A non-empty text value wins. A row built with an empty text falls through and shows its
        // amount, which is 0 for that constructor.
        if (!TextUtils.isEmpty(row.getValueText())) {
            return new SpannableString(row.getValueText());
        }

        return PriceFormatter.getInstance().formatPriceWithSuffix(row.getAmount(), null, TextUtils.isEmpty(row.getSuffix()) ? "" : TextUtils.concat(" + ", row.getSuffix()).toString(), getResources().getColor(R.color.text_black));
    }

    private int getRowHeight() {
        if (rowHeightCache == 0) {
            // Measures a sample total row with the value "99" once and caches its height. If the
            // measurement itself is 0, the row is remeasured on every call.
            DescriptionRow rowView = new DescriptionRow(getContext(),
                    getContext().getString(R.string.cart_total).toUpperCase(),
                    new SpannedString("99"),
                    R.style.CartDiscountTitle);
            rowHeightCache = Dimens.INSTANCE.measureHeight(rowView);
        }

        return rowHeightCache;
    }

}
