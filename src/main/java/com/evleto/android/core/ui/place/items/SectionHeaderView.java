/*
 * Shows a menu section's name as a header on a white rounded background in the main regular font.
 * The name is rendered again each time the language changes. setEntry must be called before any
 * translation callback, because the text is always read from the stored entry.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.RoundedDrawable;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class SectionHeaderView extends FrameLayout implements TranslationCallback {

    private TextView textView;

    private MenuNode entry;

    public SectionHeaderView(Context context) {
        this(context, null);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.section_header, this);
        textView = (TextView)findViewById(R.id.sh_text);
        // The background is white in both colour arguments, with a corner radius taken from the
        // image corner radius dimension.
        textView.setBackgroundDrawable(new RoundedDrawable(
                Color.WHITE,
                Color.WHITE,
                context.getResources().getDimension(R.dimen.image_corner_radius),
                0));
        textView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
    }

    /**
     * Stores the entry and renders it at once by reusing the translation path.
     */
    public void setEntry(MenuNode entry) {
        this.entry = entry;
        // Passing null is harmless because onTranslationSelected never reads its setting argument.
        onTranslationSelected(null);
    }

    @Override
    public void onTranslationSelected(LanguageSetting setting) {
        // The setting argument is ignored; the text comes from whatever entry.getName() returns at
        // call time, passed through CoreUtils.spaceOutText.
        textView.setText(CoreUtils.spaceOutText((CharSequence) entry.getName()));
        invalidate();
    }


}
