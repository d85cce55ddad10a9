/*
 * Base for multi-screen wizards. Subclasses register screen keys in order with addScreen, map each
 * key to an Overlay through getScreenView, attach the overlays into the inner container, and react
 * in onScreenChanged. Moving between screens slides the current overlay out and the target in
 * vertically over the screen height: upward for later screens and downward for earlier ones. The
 * footer acts as the continue button, and its visibility, its warning line and the container's
 * bottom padding are kept in step. FontManager must be initialized before construction.
 */
package com.lormevo.sharethemeal.wizard;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevo.sharethemeal.R;
import com.lormevo.sharethemeal.ui.FontFile;
import com.lormevo.sharethemeal.ui.FontManager;
import com.lormevo.sharethemeal.ui.ViewUtils;
import com.lormevo.sharethemeal.widgets.LoadingView;

import java.util.ArrayList;
import java.util.List;

public abstract class WizardView extends FrameLayout {

    private ViewGroup container;
    private ViewGroup loadingContainer;
    private TextView warningView;
    private TextView continueButton;
    private TextView titleView;
    private View footerView;
    private ImageView closeButton;
    private LoadingView loadingView;

    /**
     * Ordered screen keys; the list position decides navigation targets and slide direction.
     */
    private List<Enum> screens = new ArrayList<>();
    /**
     * While this is null, indexOf gives -1, so goNext moves to the first screen. handleBack calls
     * isShowing on this key's overlay, so that overlay must exist.
     */
    private Enum currentScreen = null;

    private int screenHeight;
    /**
     * Footer dimension plus the warning view's measured height at construction. It is the bottom
     * padding while a warning shows and the distance the footer slides when hidden.
     */
    private int footerHeight;

    public WizardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.wizard_view, this);
        container = (ViewGroup) findViewById(R.id.wv_container);
        loadingContainer = (ViewGroup) findViewById(R.id.wv_loading_container);
        warningView = (TextView) findViewById(R.id.wv_warning);
        continueButton = (TextView) findViewById(R.id.wv_continue);
        titleView = (TextView) findViewById(R.id.wv_title);
        footerView = findViewById(R.id.wv_footer);
        closeButton = (ImageView) findViewById(R.id.wv_close);
        loadingView = (LoadingView) findViewById(R.id.wv_loading_view);

        screenHeight = ViewUtils.getScreenHeight(context);
        footerHeight = getResources().getDimensionPixelSize(R.dimen.footer_height) + ViewUtils.measureHeight(warningView);

        // getInstance throws unless FontManager.initialize has already run.
        FontManager.getInstance().applyTypeface(FontFile.MAIN_REGULAR, titleView);
        FontManager.getInstance().applyTypeface(FontFile.SANS_LIGHT, continueButton, warningView);
        closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
        // The footer starts hidden until setFooterVisible(true) reveals it.
        footerView.setVisibility(INVISIBLE);

        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps anywhere on the footer advance through onContinue, which subclasses can
                // override.
                onContinue();
            }
        });
    }

    /**
     * Returns true when the back press is consumed: either the current overlay reports it is
     * showing, or there is an earlier screen to go back to. On the first screen it returns false,
     * so the caller handles back itself.
     */
    public boolean handleBack() {
        if (getScreenView(currentScreen).isShowing()) return true;
        return goPrevious(null);
    }

    public void showLoading() {
        loadingView.startLoading();
        loadingContainer.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loadingView.stopLoading();
        loadingContainer.setVisibility(GONE);
    }

    protected void setOnCloseListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    /**
     * Returns false and does nothing when the current index is 0 or -1.
     */
    protected boolean goPrevious(Runnable onEnd) {
        int i = screens.indexOf(currentScreen);
        if (i > 0) {
            showScreen(screens.get(i - 1), onEnd);
            return true;
        }
        return false;
    }

    protected void showScreen(Enum screen, Runnable onEnd) {
        // The offset must be computed before currentScreen changes, because screenOffset measures
        // from it, and the current overlay is the outgoing one. currentScreen and onScreenChanged
        // update at once, before the slide ends.
        int diff = screenOffset(screen);
        transition(getScreenView(screen), getScreenView(currentScreen), diff, true, onEnd);
        currentScreen = screen;
        onScreenChanged(currentScreen);
    }

    protected void goNext(Runnable onEnd) {
        // Does nothing on the last screen.
        int i = screens.indexOf(currentScreen);
        if (i + 1 < screens.size()) {
            showScreen(screens.get(i + 1), onEnd);
        }
    }

    protected void onContinue() {
        goNext(null);
    }

    protected void animateExit(Runnable onEnd) {
        // Slides the whole wizard down by the screen height with no incoming view; onEnd runs once
        // it is off-screen.
        ViewUtils.animateSlide(null, this, false, screenHeight, true, onEnd);
    }

    /**
     * Signed distance in list positions from the current screen to screen; e.g. index 3 from a
     * current index of 1 gives 2. A key not in the list counts as -1.
     */
    protected int screenOffset(Enum screen) {
        return screens.indexOf(screen) - screens.indexOf(currentScreen);
    }

    protected void removeScreen(Enum screen) {
        Overlay what = getScreenView(screen);
        // Only a registered key is removed, and its overlay, if there is one, is detached first.
        if (screens.contains(screen)) {
            if (what != null) {
                what.detach(this);
            }
            screens.remove(screen);
        }
    }

    protected List<Enum> getScreens() {
        // Returns the live list, so changes made by callers affect navigation.
        return screens;
    }

    protected void addScreen(Enum screen) {
        this.screens.add(screen);
    }

    protected void setCurrentScreen(Enum screen) {
        this.currentScreen = screen;
    }

    protected Enum getCurrentScreen() {
        return currentScreen;
    }

    protected void attachScreen(Overlay screen) {
        // Overlays go into the inner container, which is the view whose bottom padding
        // setFooterWarningText adjusts.
        screen.attach(container);
    }

    protected void setFooterWarningText(String text) {
        // Without a warning, the padding shrinks by the warning's measured height; with one, it is
        // the full footerHeight. Example: a 56px footer and a 20px warning give a footerHeight of
        // 76, so the padding is 76 with a warning and 56 without.
        if (TextUtils.isEmpty(text)) {
            container.setPadding(0, 0, 0, footerHeight - ViewUtils.measureHeight(warningView));
            warningView.setVisibility(GONE);
        } else {
            container.setPadding(0, 0, 0, footerHeight);
            warningView.setVisibility(VISIBLE);
        }
        warningView.setText(text);
    }

    protected void setTitleText(String text) {
        titleView.setText(text);
    }

    protected void setFooterText(String text) {
        // text must be non-null; the label is upper-cased and letter-spaced.
        continueButton.setText(ViewUtils.spaceLetters(text.toUpperCase()));
    }

    protected void setFooterVisible(boolean visible) {
        if (visible) {
            // Cancelling drops any pending hide action from an unfinished slide-down.
            footerView.animate().cancel();
            footerView.setVisibility(VISIBLE);
            // A positive translationY means the footer is fully or partly slid down. Only
            // then is it slid back up to 0, so repeated calls don't move it further.
            if (footerView.getTranslationY() > 0) {
                footerView.animate().translationY(0).start();
            }
        } else {
            // Unless it is already slid down at least footerHeight, it slides down by footerHeight
            // from its current offset and hides at the end. Example: from 0 with a footerHeight of
            // 76, it ends at 76.
            if (footerView.getTranslationY() < footerHeight) {
                footerView.animate().translationYBy(footerHeight).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        footerView.setVisibility(INVISIBLE);
                    }
                }).start();
            } else {
                // Already slid fully down, so it is hidden at once without animating.
                footerView.setVisibility(INVISIBLE);
            }
        }
    }

    private void transition(Overlay in, Overlay out, int diff, boolean forward, Runnable onEnd) {
        // Slides only when both overlays are Views, passing forward as animateSlide's vertical
        // flag. Otherwise onEnd runs at once.
        if (in instanceof View && out instanceof View) {
            ViewUtils.animateSlide((View) in, (View) out, diff > 0, screenHeight, forward, onEnd);
        } else {
            if (onEnd != null) onEnd.run();
        }
    }

    /**
     * Maps a screen key to its overlay; handleBack and showScreen call it with the current key.
     */
    public abstract Overlay getScreenView(Enum screen);

    /**
     * Called in showScreen right after currentScreen changes, before the slide finishes.
     */
    protected abstract void onScreenChanged(Enum screen);
}
