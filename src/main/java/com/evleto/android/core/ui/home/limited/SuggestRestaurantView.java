/*
 * Shows a restaurant-name field and a submit button in a scroll view, and hands a non-blank name
 * to a listener. A debounced button tap and the keyboard's Done action both call submitSuggestion.
 * It trims the text, shows a required-field error if nothing is left, and otherwise hides the
 * keyboard and notifies the listener set by setSuggestRestaurantInterface. showLoading and
 * hideLoading lock and unlock the button around a spinner in its text.
 */
package com.evleto.android.core.ui.home.limited;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.HipEditText;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class SuggestRestaurantView extends ScrollView implements LoadingController {

    private HipEditText restaurantField;
    private CustomButton submitButton;
    private ImageView image;
    private OnSuggestionListener listener;

    private boolean loading = false;

    public interface OnSuggestionListener {
        void onSuggestionSubmitted(String name);
    }

    /**
     * There is no Context-only constructor, so code creating this view directly must pass an
     * AttributeSet, which may be null.
     */
    public SuggestRestaurantView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuggestRestaurantView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.suggest_restaurant_view, this);

        submitButton = (CustomButton) findViewById(R.id.srv_submit);
        restaurantField = (HipEditText) findViewById(R.id.srv_restaurant);
        image = (ImageView) findViewById(R.id.srv_image);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.srv_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.srv_subtitle));
        submitButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));

        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                submitSuggestion();
            }
        });

        restaurantField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done submits and consumes the event; other actions fall through to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitSuggestion();
                    return true;
                }
                return false;
            }
        });
    }

    public void showKeyboard() {
        CoreUtils.showKeyboardOnFocus(restaurantField);
    }

    @Override
    public void showLoading() {
        // Disabling the button stops taps on it, but the keyboard Done action still reaches
        // submitSuggestion, which does not check the loading state.
        submitButton.setEnabled(false);
        TextLoadingHelper.INSTANCE.startLoading(submitButton, true, true, true, true, null);
        loading = true;
    }

    @Override
    public void hideLoading(Runnable onHideAnimCompleteCallback) {
        submitButton.setEnabled(true);
        TextLoadingHelper.INSTANCE.stopLoading(submitButton);
        loading = false;
    }

    private void submitSuggestion() {
        // Because of the trim, input of only spaces such as "   " becomes empty and gets the
        // required-field error, and " Cafe " is sent as "Cafe".
        String restaurant = restaurantField.getText().toString().trim();
        if (TextUtils.isEmpty(restaurant)) {
            restaurantField.setError(getResources().getString(R.string.error_requiredField));
        } else {
            CoreUtils.hideKeyboard(restaurantField);
            // With no listener set, a valid name hides the keyboard and goes nowhere else.
            if (listener != null) {
                listener.onSuggestionSubmitted(restaurant);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null makes later valid submissions reach no listener.
     */
    public void setSuggestRestaurantInterface(OnSuggestionListener suggestionListener) {
        listener = suggestionListener;
    }

    /**
     * Returns the raw text without trimming, so it can differ from what the listener received; for
     * example, " Cafe " here versus "Cafe" there.
     */
    public String getSuggestedName() {
        return restaurantField.getText().toString();
    }
}
