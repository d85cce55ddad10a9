/*
 * Inflates a single text view for a section message in the sans regular font; setMessage replaces
 * its text.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class SectionMessageView extends FrameLayout {

    private TextView textView;

    public SectionMessageView(Context context) {
        this(context, null);
    }

    public SectionMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.section_message, this);
        textView = (TextView)findViewById(R.id.sm_text);
        textView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
    }

    /**
     * A null message goes straight to TextView.setText, which shows empty text.
     */
    public void setMessage(String message) {
        textView.setText(message);
    }
}
