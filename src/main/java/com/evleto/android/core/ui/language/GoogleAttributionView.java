/*
 * Shows a tappable attribution bar that opens the language picker for the LanguageSetting returned
 * by the language manager's getSelectedCard. Construction inflates the layout and reads the
 * optional gav_source attribute. applyStyle then adjusts backgrounds, margins and padding for the
 * chosen AttributionStyle before installing the click listener. A tap fetches the supported
 * languages under a fresh cancellation source and shows a LanguagePickerDialog over the activity
 * content, with a LanguageSelectionHandler that calls back into this view. translationCancellation
 * guards the language fetch, while cancellationSource, handed out through CancellationProvider,
 * guards the translation request started by a pick.
 */
package com.evleto.android.core.ui.language;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.model.LanguageSetting;
import com.lormevo.android.widgets.drawables.DrawableFactory;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;

public class GoogleAttributionView extends FrameLayout implements CancellationProvider {

    /**
     * SECTION_LIST and MENU_ITEM_LIST are reachable only through the style constructor; XML can
     * select MENU_ITEM alone.
     */
    public enum AttributionStyle {
        SECTION_LIST, MENU_ITEM_LIST, MENU_ITEM
    }

    private ImageView editIcon;
    private LinearLayout container;
    /**
     * Handed to LanguageSelectionHandler by getCancellationTokenSource; cancelling it stops the
     * translation request started from the picker.
     */
    private CancellationTokenSource cancellationSource;
    /**
     * Guards the supported-languages fetch and is replaced on every tap, so only the latest tap
     * can open a picker.
     */
    private CancellationTokenSource translationCancellation;

    public GoogleAttributionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Delegates to the attribute constructor, which already runs applyStyle(null) and installs the
     * click listener. The second applyStyle call then applies the style and replaces that listener
     * with an equivalent one.
     */
    public GoogleAttributionView(Context context, AttributionStyle style,
                                 int defStyle) {
        this(context, null);
        applyStyle(style);
    }

    public GoogleAttributionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.google_attribution_view, this);

        editIcon = findViewById(R.id.gav_edit);
        container = findViewById(R.id.gav_container);
        // Default background; MENU_ITEM replaces it with a rounded state drawable in applyStyle.
        container.setBackgroundColor(getResources().getColor(R.color.gray_container));

        String source = null;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.GoogleAttributionView);
            if (a != null) {
                source = a.getString(R.styleable.GoogleAttributionView_gav_source);
            }
            a.recycle();
        }

        AttributionStyle style = null;
        // Only the value "menu_item" maps to a style; a missing or different value leaves style
        // null, so applyStyle installs just the click listener.
        if ("menu_item".equals(source)) {
            style = AttributionStyle.MENU_ITEM;
        }

        applyStyle(style);
    }

    /**
     * Cancels the source handed out earlier before creating a new one, so at most one translation
     * request started through this view stays live. LanguageSelectionHandler.onDismiss relies on
     * this: its call cancels the previous source and then cancels the fresh one too.
     */
    @Override
    public CancellationTokenSource getCancellationTokenSource() {
        cancelRequests();
        cancellationSource = new CancellationTokenSource();
        return cancellationSource;
    }

    /**
     * Cancels the last source handed out; before the first request there is nothing to cancel.
     */
    public void cancelRequests() {
        if (cancellationSource != null) {
            cancellationSource.cancel();
        }
    }

    /**
     * Null or an unlisted style skips every styling branch, but the click listener at the end is
     * installed in all cases.
     */
    private void applyStyle(AttributionStyle style) {
        int padding = getResources().getDimensionPixelSize(R.dimen.main_margin);

        if (style == AttributionStyle.SECTION_LIST) {
            editIcon.setBackgroundDrawable(DrawableFactory.INSTANCE.defaultRoundedStateDrawable(
                    getResources().getColor(R.color.white),
                    getResources().getColor(R.color.gray_bg),
                    getResources().getColor(R.color.separator),
                    true));
            editIcon.setPadding(padding, padding, padding, padding);
        } else if (style == AttributionStyle.MENU_ITEM_LIST) {
            LayoutParams params = (LayoutParams) container.getLayoutParams();
            params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(R.dimen.main_margin);
            // Bottom margin is twice the side margin, e.g. 16 px sides give 32 px below.
            params.bottomMargin = params.leftMargin * 2;

            editIcon.setBackgroundDrawable(DrawableFactory.INSTANCE.defaultRoundedStateDrawable(
                    getResources().getColor(R.color.white),
                    getResources().getColor(R.color.gray_bg),
                    getResources().getColor(R.color.separator),
                    true));

            editIcon.setPadding(padding, padding, padding, padding);
        } else if (style == AttributionStyle.MENU_ITEM) {
            // Shrinks the container to wrap its content and hides the wedge view.
            LayoutParams params = (LayoutParams) container.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;

            View wedge = findViewById(R.id.gav_wedge);
            wedge.setVisibility(GONE);

            container.setClickable(true);
            container.setBackgroundDrawable(DrawableFactory.INSTANCE.defaultRoundedStateDrawable(
                    getResources().getColor(R.color.white),
                    getResources().getColor(R.color.gray_bg),
                    getResources().getColor(R.color.separator), 
                    true));
            // Only vertical padding is set; horizontal padding becomes zero.
            container.setPadding(0, padding, 0, padding);
        }

        container.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                // Cancelling the previous fetch keeps a slower earlier tap from opening a second
                // picker. Because the token is also passed to continueWith, Bolts skips the
                // continuation once it is cancelled.
                if (translationCancellation != null) {
                    translationCancellation.cancel();
                }

                translationCancellation = new CancellationTokenSource();

                CoreManager.getInstance().getSession().getLanguageManager()
                        .getSupportedLanguages(translationCancellation.getToken())
                        .continueWith(new Continuation<List<String>, Void>() {
                            @Override
                            public Void then(Task<List<String>> task) {
                                // Any non-faulted result opens the picker, including an empty
                                // language list, which leaves only the disable row.
                                if (!task.isFaulted()) {
                                    LanguagePickerDialog picker = new LanguagePickerDialog(getContext());
                                    LanguageSetting savedTranslation = CoreManager.getInstance().getSession().getLanguageManager().getSelectedCard();
                                    // An empty string matches the id of the disable row that
                                    // LanguagePickerDialog.show adds, so that row appears selected
                                    // when translation is off.
                                    String selected = savedTranslation.isEnabled() ? savedTranslation.getLocaleCode() : "";

                                    // Attached to the activity's content frame so the picker
                                    // overlays it; the name of the source language fills the
                                    // disable row's subtitle.
                                    picker.show((ViewGroup) getRootView().findViewById(android.R.id.content),
                                            true,
                                            LocaleUtils.getLanguageName(savedTranslation.getLanguageCode()),
                                            LanguagePickerDialog.orderLanguages(savedTranslation.getLocaleCode(),
                                                    savedTranslation.getLanguageCode(),
                                                    task.getResult()),
                                            selected,
                                            new LanguageSelectionHandler(savedTranslation, picker,
                                                    GoogleAttributionView.this));
                                }
                                return null;
                            }
                        }, translationCancellation.getToken());
            }
        });

    }

}
