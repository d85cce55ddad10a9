/*
 * Fills a ListPicker with language choices, each labelled by its own name and by its name in the
 * device language, plus an optional row for turning translation off. orderLanguages prepares the
 * code list that callers pass to show. show attaches the picker to a parent and hands the items
 * and a PickerDismissListener to ListPicker. dismiss forwards a successful dismissal to that
 * listener. createItemView builds a LanguagePickerItemView for each item, whose check icon and
 * spinner let LanguageSelectionHandler show progress.
 */
package com.evleto.android.core.ui.language;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.ui.widgets.ListPicker;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguagePickerDialog extends ListPicker {

    /**
     * Set by each show call and notified by dismiss; null until show has run.
     */
    private PickerDismissListener listener;
    private boolean showDisable;

    public LanguagePickerDialog(Context context) {
        this(context, null);
    }

    public LanguagePickerDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguagePickerDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        itemHeight = LayoutParams.WRAP_CONTENT;
        itemMargin = 0;

        // The footer layout is inflated without a parent and passed to ListPicker.showBottomView.
        View footer = inflate(context, R.layout.translated_by_google, null);
        showBottomView(footer);
    }

    // Preferred language first, then the device language, then the remaining ones
    public static List<String> orderLanguages(
            String preferred,
            String defaultLang,
            List<String> languages) {
        // The defaultLang code is dropped entirely. The device language is also dropped when it is
        // absent from languages or equals defaultLang, while preferred is kept even if it equals
        // defaultLang. Example: preferred "de", defaultLang "en", device "fr" and languages [en,
        // fr, de, it] give [de, fr, it].
        List<String> ordered = new ArrayList<>();

        String systemLang = Locale.getDefault().getLanguage();

        // preferred may be null; languages may not, since contains is called on it
        // unconditionally.
        if (preferred != null && languages.contains(preferred)) {
            ordered.add(preferred);
        }

        if (languages.contains(systemLang) &&
                !systemLang.equals(preferred) &&
                !systemLang.equals(defaultLang)) {
            ordered.add(systemLang);
        }

        // Duplicates in languages that pass the filter are kept, in input order.
        for (String language : languages) {
            if (!language.equals(preferred) && !language.equals(defaultLang) && !language.equals(systemLang)) {
                ordered.add(language);
            }
        }

        return ordered;
    }

    /**
     * Rebuilds all items on every call. The disable row uses an empty id, so selected "" checks
     * it; each language row uses its code as id and is checked when that code equals selected.
     */
    public void show(ViewGroup parent,
                     boolean showDisable,
                     String disableText,
                     Iterable<String> languages,
                     String selected,
                     PickerDismissListener listener) {
        // removeView is a no-op when the picker is not yet a child; with addView it leaves exactly
        // one attachment, drawn above the parent's other children.
        parent.removeView(this);
        parent.addView(this);

        this.showDisable = showDisable;
        this.listener = listener;

        List<PickerItem> items = new ArrayList<>();

        if (showDisable) {
            String disableLabel = getContext().getString(R.string.restaurant_languages_picker_disableTitle);
            // disableText fills the format argument of the subtitle string.
            String disableDescription = getContext().getString(R.string.restaurant_languages_picker_disableSubtitle, disableText);
            items.add(new PickerItem(disableLabel, disableDescription, "", "".equals(selected)));
        }

        for (String language : languages) {
            // For "de" on an English device the title becomes "Deutsch" and the subtitle "German".
            String languageCode = new Locale(language).getDisplayLanguage(new Locale(language));
            String languageLocalized = new Locale(language).getDisplayLanguage(Locale.getDefault());
            items.add(new PickerItem(languageCode, languageLocalized, language, language.equals(selected)));
        }

        String title = getContext().getString(R.string.restaurant_languages_picker_title);
        String subtitle = getContext().getString(R.string.restaurant_languages_picker_subtitle);
        // Delegates to the inherited ListPicker.show overload; the listener also serves as item
        // click handler, since PickerDismissListener extends ListPicker.ItemClickHandler.
        show(title, subtitle, items, listener, true);
    }

    /**
     * Notifies the listener only when super.dismiss() returns true, and returns that same result.
     */
    @Override
    public boolean dismiss() {
        if (super.dismiss()) {
            if (listener != null) {
                listener.onDismiss();
            }
            return true;
        }
        return false;
    }

    @Override
    protected View createItemView(PickerItem item) {
        LanguagePickerItemView view = new LanguagePickerItemView(getContext());
        // Capitalized because Locale display names can start in lowercase, e.g. "français".
        view.setTexts(CoreUtils.capitalize(item.getTitle()), CoreUtils.capitalize(item.getSubtitle()));
        return view;
    }

    /**
     * Row view with title, subtitle, check icon and spinner; it implements LoadingController so
     * LanguageSelectionHandler can show progress on the tapped row.
     */
    static class LanguagePickerItemView extends LinearLayout implements LoadingController {

        private TextView titleView;
        private TextView subtitleView;
        private ImageView checkIcon;
        private LoadingView loadingView;

        public LanguagePickerItemView(Context context) {
            this(context, null);
        }

        public LanguagePickerItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public LanguagePickerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            LayoutInflater.from(getContext()).inflate(R.layout.language_picker_item, this);
            titleView = findViewById(R.id.lpi_text_title);
            subtitleView = findViewById(R.id.lpi_text_subtitle);
            checkIcon = findViewById(R.id.lpi_icon);
            loadingView = findViewById(R.id.lpi_loading);

            setBackgroundResource(R.drawable.bg_white_gray_selection);
            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, titleView, subtitleView);
        }

        public void setTexts(String title, String subtitle) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
        }

        /**
         * Deselecting hides both the check and the spinner; selecting only shows the check and
         * leaves the spinner as it is.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (selected) {
                checkIcon.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
                checkIcon.setVisibility(View.GONE);
            }
        }

        /**
         * The check icon is hidden while loading, so only the spinner shows.
         */
        @Override
        public void showLoading() {
            loadingView.setVisibility(VISIBLE);
            loadingView.startLoading();
            checkIcon.setVisibility(GONE);
        }

        /**
         * Stops the spinner and shows the check icon again, regardless of the row's selected
         * state.
         */
        @Override
        public void hideLoading(Runnable callback) {
            loadingView.setVisibility(GONE);
            loadingView.stopLoading();
            checkIcon.setVisibility(VISIBLE);
        }

    }

}
