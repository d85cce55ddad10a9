/*
 * Wraps a single SlideInPlaceButton that fills the footer, and passes label, click, action,
 * loading and sliding-mode calls on to it. The footer starts hidden (GONE). slideIn and slideOut
 * move it by exactly its dimension-resource height over the platform's short animation time, and
 * slideOut hides it again once the slide finishes. The label is also kept in a field, so getText
 * answers without asking the button.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.buttons.SlideInPlaceButton;

/**
 * Footer of the checkout wizard: one button that is tapped, or slid in sliding mode to place the
 * order. It slides in and out of the bottom bar as the steps need it.
 */
public class FooterView extends FrameLayout {

    private SlideInPlaceButton button;
    private String text;

    public FooterView(Context context) {
        super(context);
        button = new SlideInPlaceButton(context);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Steps that keep the footer's label (the group's payment choice) go on with it.
        setText(context.getString(R.string.misc_continue));
        setVisibility(GONE);
    }

    /**
     * Taps reach the listener only outside sliding mode.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setText(String text) {
        this.text = text;
        button.setText(text);
    }

    public String getText() {
        return text;
    }

    /**
     * The slider goes back to its start first: a slide leaves it where it stopped, over the label.
     */
    public void setSlidingMode(boolean sliding) {
        button.setSlidingMode(true);
        button.setSlidingMode(sliding);
    }

    public void showLoading() {
        button.showLoading();
    }

    public void hideLoading(Runnable animationEnd) {
        // animationEnd runs straight away on this call, not at the end of any button animation;
        // null means nothing runs.
        button.hideLoading();
        if (animationEnd != null) {
            animationEnd.run();
        }
    }

    public boolean isLoading() {
        return button.isLoading();
    }

    /**
     * Sets the mode, the slide action and the label in one go.
     */
    public void setContentWhenReady(boolean sliding, SlideInPlaceButton.ActionListener listener, String text) {
        button.setOnActionInterface(listener);
        setSlidingMode(sliding);
        // Goes through setText, so the stored label and getText stay in step with the button.
        setText(text);
    }

    public int getFooterHeight() {
        return getResources().getDimensionPixelSize(R.dimen.ckt_footer_size);
    }

    public void slideIn() {
        // The footer is made visible first and then pushed down by its full height, so the slide
        // always starts fully below and ends at 0, whatever position an earlier slide left it in.
        setVisibility(VISIBLE);
        setTranslationY(getFooterHeight());
        // withEndAction(null) leaves this slide with no end action, so nothing hides the footer
        // when it finishes.
        animate().translationY(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).withEndAction(null).start();
    }

    public void slideOut(final Runnable endAction) {
        animate().translationY(getFooterHeight()).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The footer goes GONE after the slide, so while hidden it takes no layout
                        // space; endAction runs only after that.
                        setVisibility(GONE);
                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                }).start();
    }
}
