/*
 * Section header for place lists: a gray FrameLayout that inflates the place_header_view layout
 * into itself and shows one line of text in the light main font.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class PlaceHeaderView extends FrameLayout {

    private TextView text;
    private View topView;
    private View bottomView;

    public PlaceHeaderView(Context context) {
        this(context, null);
    }
    public PlaceHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Both shorter constructors chain to this one, so background, inflation and font setup happen
     * once whichever constructor the view is built with.
     */
    public PlaceHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(getResources().getColor(R.color.bg_gray));

        // Passing this as the root attaches the layout's children directly to this view, which is
        // why the findViewById calls below can find them.
        inflate(context, R.layout.place_header_view, this);
        text = (TextView) findViewById(R.id.phv_text);
        topView = findViewById(R.id.phv_top);
        bottomView = findViewById(R.id.phv_bottom);

        FontLoader.getInstance().applyFont(FontFace.MAIN_LIGHT, text);
    }

    /**
     * The string goes through CoreUtils.spaceOutText before display, so the shown text can differ
     * from the argument.
     */
    public void setText(String text) {
        this.text.setText(CoreUtils.spaceOutText(text));
    }
}
