/*
 * Full-screen FrameLayout base for wizard screens. attach adds the view hidden and filling the
 * parent, show makes it visible, and detach removes it from the given parent; subclasses supply
 * the content.
 */
package com.lormevo.sharethemeal.wizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BaseOverlay extends FrameLayout implements Overlay {

    public BaseOverlay(Context context) {
        this(context, null);
    }

    public BaseOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void attach(ViewGroup parent) {
        // Starts GONE, so a newly attached screen stays hidden until show or a slide transition
        // makes it visible.
        setVisibility(View.GONE);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void detach(ViewGroup parent) {
        parent.removeView(this);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isShowing() {
        // Reports false, so WizardView.handleBack navigates back unless a subclass overrides this
        // to claim the back press.
        return false;
    }
}
