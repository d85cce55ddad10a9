/*
 * Dialog that hosts a single TranslateUrlView in light mode and forwards bind's callback and
 * address to it.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;

import com.lormevo.android.widgets.dialogs.BaseDialog;

/**
 * Translate URL panel class for home screen
 *
 */
public class TranslateUrlPanel extends BaseDialog {

    private TranslateUrlCallback callback;
    protected TranslateUrlView translateView;

    public TranslateUrlPanel(Context context) {
        this(context, null);
    }

    public TranslateUrlPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslateUrlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Back-key handling in the dialog is switched off, and the panel is made clickable so touches
     * landing on it are consumed instead of reaching views behind it.
     */
    protected void init() {
        setDisableBackKeyHandling(true);

        translateView = new TranslateUrlView(getContext());
        translateView.setDarkMode(false);

        setClickable(true);
        addView(translateView);
    }

    public void bind(TranslateUrlCallback callback, String address) {
        this.callback = callback;
        translateView.bind(callback, address);
    }
}
