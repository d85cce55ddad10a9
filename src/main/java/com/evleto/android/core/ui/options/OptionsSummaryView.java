/*
 * Scrollable summary page showing an order line's name, each chosen modifier group with its
 * choices, and the price. setupViews inflates opts_summary and fills it once; refreshOptions
 * rebuilds the option rows from selectedOptions on selection or language changes, and setPrice
 * rewrites the price text. Scroll checks are delegated to the inner ScrollViewForPager, and
 * setBounds becomes padding on the summary container.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.ui.menuoptions.OptionsSelectionListener;
import com.evleto.android.core.ui.menuoptions.PriceChangeListener;
import com.evleto.android.core.ui.parallax.ScrollChangedListener;
import com.evleto.android.core.ui.parallax.ScrollViewForPager;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Map;

public class OptionsSummaryView extends FrameLayout implements OptionsSelectionListener, PriceChangeListener,
        TranslationCallback, ScrollChangedListener, OptionScrollable, Target {

    private ScrollViewForPager scrollView;

    private ViewGroup summaryContainer;

    private LinearLayout optionsLayout;

    private TextView titleText;

    private TextView priceText;

    private StockLookup menuItem;
    /**
     * The order line's menu item, taken in the constructor before setupViews, which reads its
     * name.
     */
    private MenuItem2 optionSet;
    private OrderLine order;
    private Map<String, Selection> selectedOptions;

    private Currency currencyInfo;
    private int screenWidth;

    public OptionsSummaryView(Context context, StockLookup menuItem, OrderLine order,
                              Map<String, Selection> selectedOptions, Currency currencyInfo) {
        super(context);
        this.menuItem = menuItem;
        optionSet = order.getMenuItem();
        this.order = order;
        this.selectedOptions = selectedOptions;
        this.currencyInfo = currencyInfo;

        // Must stay last: setupViews uses optionSet, order, selectedOptions and currencyInfo.
        setupViews();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public boolean isScrollAllowed(MotionEvent ev) {
        // Scroll permission is whatever the inner scroll view decides for the event, while
        // isScrollEnabled still reports false.
        return scrollView.isScrollAllowed(ev);
    }

    @Override
    public boolean isScrollEnabled() {
        return false;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Bounds are applied as padding of the summary container, not of this view.
        summaryContainer.setPadding(left, top, right, bottom);
    }

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {

    }

    @Override
    public void onOptionsSelectionChanged(Map<String, Selection> selectedOptions) {
        // A null map is ignored and the previous selections stay shown.
        if (selectedOptions != null) {
            this.selectedOptions = selectedOptions;
            refreshOptions();
        }
    }

    @Override
    public void onPriceChanged(double price) {
        setPrice(price);
    }

    @Override
    public void onTranslationSelected(LanguageSetting lang) {
        // Re-reads the name and rebuilds the rows; the price is left as it was.
        titleText.setText(optionSet.getName());
        refreshOptions();
    }

    private void setPrice(double price) {
        TextPaint priceTextPaint = new TextPaint();
        priceTextPaint.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_BOLD));

        int color = getResources().getColor(R.color.main_color);
        // The same upper-cased suffix is passed to the formatter and searched for below.
        String suffix = currencyInfo.getSuffix().toUpperCase();
        Spanned priceStr = PriceFormatter.getInstance().formatPriceWithAffixes(price, "",
                suffix, color, priceTextPaint);
        // When the count exceeds 1 the shown value is the unit price times the count, e.g. 4.5
        // with count 3 shows 13.5; otherwise price is shown as given.
        if (order.getCount() > 1) {
            priceStr = PriceFormatter.getInstance().formatPriceWithAffixes(price * order.getCount(), "",
                    suffix, color, priceTextPaint);
        }

        // style the currency
        int currencyIndex = priceStr.toString().indexOf(suffix);
        // Only the first occurrence of the suffix gets the span; when it is not found the price
        // keeps the formatter's styling.
        if (currencyIndex != -1) {
            // The cast requires formatPriceWithAffixes to return a SpannableString.
            SpannableString spannableString = (SpannableString) priceStr;
            // Both draw and measure state are overridden so the smaller size and semi-bold face
            // affect the measured width as well as drawing; the family string is the FontFace
            // name, turned back into a Typeface by FontLoader.
            spannableString.setSpan(new TypefaceSpan(FontFace.SANS_SEMI_BOLD.toString()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    Typeface typeface = FontLoader.Companion.getInstance().loadTypeface(getFamily());
                    ds.setTextSize(getResources().getDimension(R.dimen.text_size_small));
                    ds.setTypeface(typeface);
                }

                @Override
                public void updateMeasureState(TextPaint ds) {
                    Typeface typeface = FontLoader.Companion.getInstance().loadTypeface(getFamily());
                    ds.setTextSize(getResources().getDimension(R.dimen.text_size_small));
                    ds.setTypeface(typeface);
                }
            }, currencyIndex, currencyIndex + suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        priceText.setTextColor(color);
        // The SPANNABLE buffer type keeps the spans attached inside the TextView.
        priceText.setText(priceStr, TextView.BufferType.SPANNABLE);
    }

	private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.opts_summary, this);
        setBackgroundColor(getResources().getColor(R.color.white));

        screenWidth = CoreUtils.getScreenWidth();
        scrollView = (ScrollViewForPager) findViewById(R.id.opts_scroll);
        scrollView.setInViewPager(true);
        scrollView.setScrollChangedInterface(this);

        optionsLayout = (LinearLayout) findViewById(R.id.opts_sum_options);
        summaryContainer = (ViewGroup) findViewById(R.id.opts_sum_container);
        // The minimum height is the screen height minus the status bar, so the white summary fills
        // at least that area even with few options.
        summaryContainer.setMinimumHeight(DisplayUtils.getScreenHeight(getContext()) - DisplayUtils.getStatusBarHeight());
        getResources().getDimension(R.dimen.round_bg_padding);

        titleText = (TextView) findViewById(R.id.opts_sum_title);
        titleText.setText(optionSet.getName());

        priceText = (TextView) findViewById(R.id.opts_sum_price_val);

        titleText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        priceText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_SEMI_BOLD));

        // The first price comes from order.getTotalPrice(); later values arrive through
        // onPriceChanged.
        refreshOptions();
        setPrice(order.getTotalPrice());
    }

    private void refreshOptions() {
        // Rows are rebuilt from scratch on each call, so repeated calls never duplicate them.
        optionsLayout.removeAllViews();
        // The separator is shown first and made INVISIBLE, not GONE, when no row is added, so it
        // keeps its space.
        findViewById(R.id.opts_sum_options_separator).setVisibility(View.VISIBLE);
        boolean hasOptions = false;
        for (Selection opt : selectedOptions.values()) {
            // Inflating against this without attaching gives the row layout params holding the
            // layout's width and height; only those two values are copied into the LinearLayout
            // params below.
            LinearLayout optItem = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.opts_summary_option_item, this, false);
            TextView optSetName = (TextView) optItem.findViewById(R.id.summary_opt_item_set_name);
            optSetName.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_BOLD));
            optSetName.setAllCaps(true);

            TextView optName = (TextView) optItem.findViewById(R.id.summary_opt_item_name);
            optName.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

            ModifierGroup modifierGroup = opt.getRef().getItem();
            // A group is listed only when its reference resolves to a ModifierGroup and it has
            // selections; rows follow the map's iteration order.
            if (modifierGroup != null && opt.hasSelections()) {
                optSetName.setText(modifierGroup.getDisplayText());
                optName.setText(opt.toSpannable(menuItem, optionSet, true));

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(optItem.getLayoutParams());
                // Each row gets a big_margin gap below it.
                lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.big_margin);
                optionsLayout.addView(optItem, lp);
                hasOptions = true;
            }
        }

        if (!hasOptions) {
            findViewById(R.id.opts_sum_options_separator).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getOptionSetId() {
        return null;
    }

    @Override
    public ModifierGroup.OptionType getOptionViewableType() {
        return null;
    }
}
