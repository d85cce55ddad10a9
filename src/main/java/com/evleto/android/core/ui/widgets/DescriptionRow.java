/*
 * Builds a row by inflating a layout with two TextViews into this LinearLayout, then filling and
 * styling them. Every other constructor chains to the two-argument one, which inflates the layout
 * and applies default typefaces, and then sets the texts, a shared text appearance and,
 * optionally, explicit typefaces. In the font-face constructors the typefaces are set after
 * setTextAppearance, so the explicit faces override anything the style sets.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class DescriptionRow extends LinearLayout {

    private TextView firstView;
    private TextView secondView;

    public DescriptionRow(Context context) {
        this(context, null);
    }

    public DescriptionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated children directly to the row, which is
        // why the lookups below can find both views.
        LayoutInflater.from(getContext()).inflate(R.layout.text_row, this);

        firstView = (TextView)findViewById(R.id.dscr_first_view);
        secondView = (TextView)findViewById(R.id.dscr_second_view);

        // The defaults are SANS_LIGHT for the first view and SANS_REGULAR for the second, and the
        // font-face constructors replace them afterwards.
        FontLoader fontLoader = FontLoader.Companion.getInstance();
        firstView.setTypeface(fontLoader.loadTypeface(FontFace.SANS_LIGHT));
        secondView.setTypeface(fontLoader.loadTypeface(FontFace.SANS_REGULAR));
    }

    public DescriptionRow(Context context, String txFirst, Spanned txSecond) {
        this(context);
        setTxFirst(txFirst);
        setTxSecond(txSecond);
    }

    public DescriptionRow(Context context, String txFirst, Spanned txSecond, int style) {
        this(context);
        setTxFirst(txFirst);
        setTxSecond(txSecond);
        // The same style resource goes to both views and is applied after the texts are set.
        firstView.setTextAppearance(context, style);
        secondView.setTextAppearance(context, style);
    }

    public DescriptionRow(Context context, String txFirst, Spanned txSecond, int style, FontFace firstFontFace, FontFace secondFontFace) {
        this(context);
        setTxFirst(txFirst);
        setTxSecond(txSecond);
        firstView.setTextAppearance(context, style);
        secondView.setTextAppearance(context, style);

        FontLoader fontLoader = FontLoader.Companion.getInstance();
        firstView.setTypeface(fontLoader.loadTypeface(firstFontFace));
        secondView.setTypeface(fontLoader.loadTypeface(secondFontFace));
    }

    /**
     * Same as the Spanned variant, except that the second text is set as a plain String without
     * the SPANNABLE buffer type.
     */
    public DescriptionRow(Context context, String txFirst, String txSecond, int style, FontFace firstFontFace, FontFace secondFontFace) {
        this(context);
        setTxFirst(txFirst);
        setTxSecond(txSecond);
        firstView.setTextAppearance(context, style);
        secondView.setTextAppearance(context, style);

        FontLoader fontLoader = FontLoader.Companion.getInstance();
        firstView.setTypeface(fontLoader.loadTypeface(firstFontFace));
        secondView.setTypeface(fontLoader.loadTypeface(secondFontFace));
    }

    public void setTxFirst(String txFirst) {
        firstView.setText(txFirst);
    }

    /**
     * BufferType.SPANNABLE stores the text as a Spannable, so its spans can be changed later
     * through getTxSecond().getText().
     */
    public void setTxSecond(Spanned txSecond) {
        secondView.setText(txSecond, TextView.BufferType.SPANNABLE);
    }

    public void setTxSecond(String txSecond) {
        secondView.setText(txSecond);
    }

    /**
     * Returns the TextView itself rather than its text, so callers can restyle the view directly.
     */
    public TextView getTxFirst() {
        return firstView;
    }

    public TextView getTxSecond() {
        return secondView;
    }
}
