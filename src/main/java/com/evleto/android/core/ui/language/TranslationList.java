/*
 * Lists the configured translations as rows reading "source language → target language", each with
 * a link that opens the language picker for that translation. setList rebuilds the rows. A link
 * tap fetches the supported languages under clickCancellation and, unless the fetch faulted, shows
 * a LanguagePickerDialog whose LanguageSelectionHandler gets its token from this view.
 * loadCancellation is the source handed out through CancellationProvider. It is cancelled before a
 * new picker is shown and before a new source is handed out.
 */
package com.evleto.android.core.ui.language;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class TranslationList extends LinearLayout implements CancellationProvider {

    /**
     * Given to LanguageSelectionHandler through getCancellationTokenSource; guards the translation
     * request started from a picker.
     */
    private CancellationTokenSource loadCancellation;
    /**
     * Guards the supported-languages fetch of the latest link tap; it is shared by all rows, so
     * tapping any link cancels another row's pending fetch.
     */
    private CancellationTokenSource clickCancellation;

    public TranslationList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslationList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces every row; an empty list leaves the view empty.
     */
    public void setList(List<LanguageSetting> translations) {
        removeAllViews();

        for (LanguageSetting translation : translations) {
            View view = createItemView(translation);
            // Explicit params are needed because the row is inflated without a parent, which
            // discards the layout parameters of its root.
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            addView(view, params);
        }
    }

    /**
     * The previous source is cancelled before a fresh one is returned, as in
     * GoogleAttributionView.
     */
    @Override
    public CancellationTokenSource getCancellationTokenSource() {
        cancelLoading();
        loadCancellation = new CancellationTokenSource();
        return loadCancellation;
    }

    public void cancelLoading() {
        if (loadCancellation != null) {
            loadCancellation.cancel();
        }
    }

    private View createItemView(final LanguageSetting translation) {
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.translation_item, null);

        TextView textView = convertView.findViewById(R.id.ti_text);
        TextView linkView = convertView.findViewById(R.id.ti_link);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, textView);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, linkView);

        // Disabled translations show the disable string in place of a target language, e.g.
        // "English → German" versus "English → " followed by that string.
        CharSequence text = translation.isEnabled() ?
                TextUtils.concat(CoreUtils.capitalize(translation.getLanguageDisplayName()), " → ", CoreUtils.capitalize(translation.getLocaleDisplayName())) :
                TextUtils.concat(CoreUtils.capitalize(translation.getLanguageDisplayName()), " → ", getResources().getString(R.string.settings_section_translations_disable));
        // The joined text is parsed as HTML, so markup in the names or in the string resource is
        // rendered rather than shown literally.
        textView.setText(Html.fromHtml(text.toString()));

        linkView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if (clickCancellation != null) {
                    clickCancellation.cancel();
                }

                // A new source per tap makes the earlier fetch's continuation skip, since its
                // token is passed to continueWith.
                clickCancellation = new CancellationTokenSource();
                CoreManager.getInstance().getSession().getLanguageManager()
                        .getSupportedLanguages(clickCancellation.getToken())
                        .continueWith(new Continuation<List<String>, Void>() {
                            @Override
                            public Void then(Task<List<String>> task) {
                                // As in GoogleAttributionView, a faulted fetch does not show the picker.
                                if (task.isFaulted()) {
                                    return null;
                                }
                                LanguagePickerDialog picker = new LanguagePickerDialog(getContext());
                                // An empty string selects the picker's disable row.
                                String selected = translation.isEnabled() ?
                                        translation.getLocaleCode() : "";

                                // Cancels any translation still running from a previous picker
                                // before a new one opens.
                                cancelLoading();
                                picker.show((ViewGroup) getRootView().findViewById(android.R.id.content),
                                        true,
                                        LocaleUtils.getLanguageName(translation.getLanguageCode()),
                                        LanguagePickerDialog.orderLanguages(translation.getLocaleCode(),
                                                translation.getLanguageCode(),
                                                task.getResult()),
                                        selected,
                                        new LanguageSelectionHandler(translation, picker, TranslationList.this));
                                return null;
                            }
                        }, clickCancellation.getToken());
            }
        });

        return convertView;
    }

}
