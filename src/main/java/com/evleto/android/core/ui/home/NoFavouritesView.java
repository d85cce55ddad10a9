/*
 * Static empty state for a favourites list. It inflates no_favourites into this frame and gives
 * its nf_text message the light sans typeface, and it holds no state or callbacks.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class NoFavouritesView extends FrameLayout {

    public NoFavouritesView(Context context) {
        this(context, null);
    }
    public NoFavouritesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public NoFavouritesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root makes the layout's views children of the frame.
        LayoutInflater.from(context).inflate(R.layout.no_favourites, this);

        TextView mainText = findViewById(R.id.nf_text);
        mainText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    }
}
