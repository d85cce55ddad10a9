/*
 * Abstract frame for section views that bind an item and react to progress. Both methods are
 * package-private, so only subclasses in this package can implement them.
 */
package com.evleto.android.core.ui.place.sections;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evleto.android.core.model.MenuNode;

public abstract class SectionBaseView extends FrameLayout {

    public SectionBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets section animation progress.
     */
    abstract void setProgress(float progress);

    /**
     * Installs data to the section view.
     */
    abstract void bind(MenuNode item);
}
