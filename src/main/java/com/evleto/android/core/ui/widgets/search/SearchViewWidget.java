/*
 * Provides a collapsible search bar: tapping the open button widens a container from 0 to a
 * computed width, and the close button or closeSearch shrinks it back. Typing runs a debounced
 * search that reports the text to the change listener and stores it as the last searched query. An
 * optional suggestion view is added to a content container when the field is empty and removed
 * once text is entered or the search closes. On open, the keyboard is shown after the suggestion
 * view's enter animation ends, or at once when suggestions are not shown on open. The searchOpen
 * flag is the shared state that every entry point checks first.
 */
package com.evleto.android.core.ui.widgets.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.CoreUtils;

public class SearchViewWidget extends LinearLayout {

    private LinearLayout searchContainer;
    private ImageView openButton;
    private TextView closeButton;
    private EditText searchText;

    /**
     * Set true at the start of openSearch and false at the start of animateClose, so taps during a
     * running animation cannot start a second open or close.
     */
    private boolean searchOpen;
    /**
     * Cached result of computeExpandedWidth. A value of 0 means it has not been computed yet.
     */
    private int expandedWidth;
    private boolean immediateSearch;
    /**
     * With 0, isLongEnough accepts every text, including an empty one.
     */
    private int minLength = 0;
    private boolean showSuggestionsOnOpen = true;
    private boolean suppressVisibility = false;
    /**
     * Starts true, so openSearch does nothing until setDisabled(false) is called.
     */
    private boolean disabled = true;
    private boolean suggestionsEnabled;
    /**
     * Tracks whether suggestionView is currently a child of the suggestion container, so it is
     * added at most once and only removed when present.
     */
    private boolean suggestionsAttached;
    private boolean closeOnStopTyping;

    private Runnable showKeyboardRunnable;
    private Runnable searchRunnable;

    /**
     * Stays null until the first search runs.
     */
    private String lastSearchedText;

    private ViewGroup suggestionContainer;
    private View suggestionView;

    private OnSearchOpenedListener onSearchOpenedListener;
    private OnSearchClosedListener onSearchClosedListener;
    private OnSearchChangedListener onSearchChangedListener;
    private SuggestionViewAnimator suggestionAnimator;

    private OnClickListener openClickListener;

    public SearchViewWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Only has an effect while the search is open. The text must be non-null, because its length
     * is read for the cursor position. Setting immediateSearch makes the triggered search run with
     * no delay. The flag stays set for later typing until the search is opened again.
     */
    public void setSearchText(String text) {
        if (searchOpen) {
            immediateSearch = true;
            searchText.setText(text);
            // Places the cursor after the last character of the new text.
            searchText.setSelection(text.length());
        }
    }

    public void setOnSearchOpenedListener(OnSearchOpenedListener listener) {
        this.onSearchOpenedListener = listener;
    }

    public void setOnSearchClosedListener(OnSearchClosedListener listener) {
        this.onSearchClosedListener = listener;
    }

    public void setOnSearchChangedListener(OnSearchChangedListener listener) {
        this.onSearchChangedListener = listener;
    }

    /**
     * Sets the suggestion view and the container it is added to.
     *
     * @param view        suggestion view
     * @param contentRoot extending viewGroup where this view should be placed
     */
    public void setSuggestionView(View view, ViewGroup contentRoot) {
        this.suggestionContainer = contentRoot;
        this.suggestionView = view;
    }

    /**
     * @return enabled
     */
    public boolean isEnabledSuggestionsView() {
        return suggestionsEnabled;
    }

    /**
     * @param enabled suggestionsEnabled true enabled false disabled
     */
    public void setEnabledSuggestionsView(boolean enabled) {
        this.suggestionsEnabled = enabled;
    }

    /**
     * Close search when user stop typing (after the search delay)
     *
     * @param enabled true to close the search after the search delay
     */
    public void setCloseSearchWhenStopTyping(boolean enabled) {
        this.closeOnStopTyping = enabled;
    }

    public SuggestionViewAnimator getOnSuggestionViewAnimator() {
        return suggestionAnimator;
    }

    public void setOnSuggestionViewAnimator(SuggestionViewAnimator animator) {
        this.suggestionAnimator = animator;
    }

    /**
     * Disable the widget. Will only show the open button.
     *
     * @param disabled disabled
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Show keyboard
     */
    public void showKeyboard() {
        searchText.requestFocus();
        toggleKeyboard(true);
    }

    /**
     * @return if search is open
     */
    public boolean isSearchOpen() {
        return searchOpen;
    }

    /**
     * Close the search
     */
    public void closeSearch() {
        animateClose(true);
    }

    /**
     * Set the visibility of the widget
     *
     * @param b visible
     */
    public void setWidgetVisible(boolean b) {
        if (!suppressVisibility) {
            setVisibility(b ? VISIBLE : GONE);
        }
    }

    /**
     * Suppress the visibility of the widget to keep it visible or invisible at any chance.
     * Calls to setWidgetVisible are ignored while the visibility is suppressed.
     *
     * @param suppress suppress
     */
    public void setSuppressVisibility(boolean suppress) {
        this.suppressVisibility = suppress;
    }

    /**
     * Supplies animators for the suggestion view: enter when it is added, exit when it is removed
     * because text was entered, and collapse when it is removed because the search closed.
     */
    public interface SuggestionViewAnimator {

        Animator createEnterAnimator(View suggestionView);

        Animator createExitAnimator(View suggestionView);

        /**
         * Animate the suggestion view out when the search is closed.
         *
         * @param suggestionView suggestion view
         * @return animator
         */
        Animator createCollapseAnimator(View suggestionView);
    }

    public interface OnSearchOpenedListener {
        /**
         * Called after the search is opened
         */
        void onSearchOpened();
    }

    public interface OnSearchClosedListener {
        /**
         * Search is closed
         */
        void onSearchClosed();
    }

    public interface OnSearchChangedListener {
        /**
         * Once the search delay is done, this will be called.
         *
         * @param query the current search text
         */
        void onSearchChanged(String query);
    }

    /**
     * @return the last searched query
     */
    public String getLastSearchedText() {
        return this.lastSearchedText;
    }

    // internal

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.search_widget, this, true);

        openButton = (ImageView) findViewById(R.id.sw_search_open);

        openClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        };
        openButton.setOnClickListener(openClickListener);

        closeButton = (TextView) findViewById(R.id.sw_search_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateClose(true);
            }
        });

        searchContainer = (LinearLayout) findViewById(R.id.sw_search_container);

        searchText = (EditText) findViewById(R.id.sw_search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchOpen) {
                    CoreUtils.logDebug("TEXT", "Text changed:" + s.toString());
                    scheduleSearch();
                }
            }
        });

        // Posted through toggleKeyboard so it runs on a later pass of the message loop, after
        // requestFocus in showKeyboard has taken effect.
        showKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(searchText, 0, null);
                }
            }
        };

        // Runs after the debounce delay. Once the text passes the length check, it is stored as
        // the last searched query and sent to the listener, and it may close the search.
        // Suggestions are then shown if the field is empty, or removed with the exit animator if
        // it is not.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                if (isLongEnough(searchText.getText())) {
                    lastSearchedText = searchText.getText().toString();
                    if (onSearchChangedListener != null) {
                        onSearchChangedListener.onSearchChanged(lastSearchedText);
                    }
                    if (closeOnStopTyping) {
                        animateClose(true);
                    }
                }
                updateSuggestions(searchText.getText().length() == 0, true);
            }
        };

    }

    /**
     * Only the character count is compared with minLength. For example, with a minLength of 3,
     * "ab" fails and "abc" passes.
     */
    private boolean isLongEnough(CharSequence text) {
        return text.length() >= minLength;
    }

    /**
     * Removing the pending runnable before posting restarts the timer on every keystroke. For
     * example, keystrokes at 0, 100 and 200 ms give one search at 500 ms. While immediateSearch is
     * set, the delay is 0, and the search still runs on a later message-loop pass.
     */
    private void scheduleSearch() {
        int searchDelay;
        if (immediateSearch) {
            searchDelay = 0;
        } else {
            searchDelay = 300;
        }
        removeCallbacks(searchRunnable);
        postDelayed(searchRunnable, searchDelay);
    }

    /**
     * The expanded width is the screen width minus the open button's width and side margins and
     * this widget's own side margins. For example, 1080 - (48 + 8 + 8 + 16 + 16) = 984. The
     * button's layout width is used as a pixel count, so it must be an exact size. This widget's
     * parent must supply MarginLayoutParams, or the cast fails.
     */
    private void computeExpandedWidth() {
        LayoutParams openButtonLayoutParams = (LayoutParams) openButton.getLayoutParams();
        MarginLayoutParams thisLayoutParams = (MarginLayoutParams) getLayoutParams();
        expandedWidth = CoreUtils.getScreenWidth() -
                (openButtonLayoutParams.width + openButtonLayoutParams.leftMargin + openButtonLayoutParams.rightMargin
                        + thisLayoutParams.leftMargin + thisLayoutParams.rightMargin);
    }

    /**
     * Ignored when already open or when disabled. The container is made visible at the full target
     * width before the animation starts, and the width animator then drives its width up from 0.
     */
    private void openSearch() {
        if (!searchOpen && !disabled) {
            Analytics.getInstance().track(AnalyticsEvent.SHOW_RESTAURANT_LIST,
                    EventCategory.CUSTOM,
                    new EventParams().put("List Type", "Search"));
            // Resets the no-delay mode that setSearchText may have turned on, so typing is
            // debounced again.
            immediateSearch = false;
            searchOpen = true;

            // prepare the searchContainer to fill parent
            if (expandedWidth == 0) {
                computeExpandedWidth();
            }

            ViewGroup.LayoutParams containerLp = searchContainer.getLayoutParams();
            containerLp.width = expandedWidth;
            searchContainer.setLayoutParams(containerLp);
            searchContainer.setVisibility(VISIBLE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(closeButton, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(openButton, "scaleX", 1, 0.85f),
                    ObjectAnimator.ofFloat(openButton, "scaleY", 1, 0.85f),
                    createWidthAnimator(0, expandedWidth)
            );
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The white background appears when the expansion starts. animateClose clears
                    // it after the collapse.
                    setBackgroundColor(getContext().getResources().getColor(R.color.white));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The widget is clickable only while open, and the end of the close animation
                    // turns this off again.
                    setClickable(true);
                    if (onSearchOpenedListener != null) {
                        onSearchOpenedListener.onSearchOpened();
                    }
                    if (showSuggestionsOnOpen) {
                        updateSuggestions(true, false);
                        // the keyboard will be shown when the suggestion view is finished animating
                    } else {
                        showKeyboard();
                    }
                }
            });
            animatorSet.setDuration(300).start();
        }
    }

    /**
     * Each animation frame writes the animated int into the container's layout width and reapplies
     * the params, which triggers a new layout. For example, ofInt(0, 984) widens it step by step
     * to 984.
     */
    private ValueAnimator createWidthAnimator(int from, int to) {
        ValueAnimator widthAnimator = ValueAnimator.ofInt(from, to);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = searchContainer.getLayoutParams();
                params.width = value;
                searchContainer.setLayoutParams(params);
            }
        });
        return widthAnimator;
    }

    /**
     * Does nothing unless suggestions are enabled. The animate flag is used only when removing:
     * true picks the exit animator and false picks the collapse animator. Adding uses the enter
     * animator whenever a suggestion animator is set.
     */
    private void updateSuggestions(boolean addSuggestions, boolean animate) {
        if (suggestionsEnabled) {
            if (addSuggestions) {
                if (!suggestionsAttached) {
                    final ViewGroup container = getSuggestionContainer();
                    // The view spans the full width, with a height and top offset taken from
                    // DisplayUtils for the content area below the bar.
                    final MarginLayoutParams params = new MarginLayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.getContentHeight(getContext()));
                    params.topMargin = DisplayUtils.getContentTopMargin(getContext());
                    if (suggestionAnimator != null) {
                        Animator animator = suggestionAnimator.createEnterAnimator(suggestionView);
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                container.addView(suggestionView, params);
                                // Raising both the view within the container and the container
                                // within its parent keeps the suggestions above their siblings.
                                suggestionView.bringToFront();
                                container.bringToFront();
                                // Marked attached as it is added, so a second call during the
                                // animation does not add the same view again.
                                suggestionsAttached = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                showKeyboard();
                            }
                        });
                        // The view is added only when this animator starts, so nothing is attached
                        // before start() is called.
                        animator.start();
                    } else {
                        container.addView(suggestionView, params);
                        suggestionView.bringToFront();
                        container.bringToFront();
                        // Without an animator, the view is attached at once and the keyboard is
                        // shown immediately instead of after an animation.
                        showKeyboard();

                        suggestionsAttached = true;
                    }
                }
            } else {
                if (suggestionsAttached) {
                    final ViewGroup container = getSuggestionContainer();
                    if (suggestionAnimator != null) {
                        Animator animatorExit = animate ?
                                suggestionAnimator.createExitAnimator(suggestionView) :
                                suggestionAnimator.createCollapseAnimator(suggestionView);

                        // The view stays attached and the flag stays true until the exit animation
                        // ends.
                        animatorExit.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                container.removeView(suggestionView);
                                suggestionsAttached = false;
                            }
                        });
                        animatorExit.start();
                    } else {
                        container.removeView(suggestionView);
                        suggestionsAttached = false;
                    }
                }
            }
        }
    }

    /**
     * Falls back to the content root found by CoreUtils when no container was given to
     * setSuggestionView.
     */
    private ViewGroup getSuggestionContainer() {
        return suggestionContainer == null ? CoreUtils.getContentRoot(this) : suggestionContainer;
    }

    /**
     * Hiding first cancels any pending show, so a queued showKeyboardRunnable cannot reopen the
     * keyboard after it was hidden.
     */
    private void toggleKeyboard(boolean show) {
        if (show) {
            post(showKeyboardRunnable);
        } else {
            removeCallbacks(showKeyboardRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * searchOpen is cleared before anything else. Clearing the text at the end of the animation
     * therefore does not schedule a new search, because the text watcher only reacts while the
     * search is open.
     */
    private void animateClose(final boolean hideKeyboard) {
        if (searchOpen) {
            searchOpen = false;

            // The current width is captured before the animation drives it to 0.
            final int finalWidth = searchContainer.getWidth();

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(closeButton, "alpha", 1, 0),
                    ObjectAnimator.ofFloat(openButton, "scaleX", 0.85f, 1),
                    ObjectAnimator.ofFloat(openButton, "scaleY", 0.85f, 1),
                    createWidthAnimator(searchContainer.getWidth(), 0)
            );
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setClickable(false);
                    setBackgroundDrawable(null);
                    openButton.setVisibility(VISIBLE);
                    searchContainer.setVisibility(GONE);

                    ViewGroup.LayoutParams containerLp = searchContainer.getLayoutParams();
                    // Restores the captured width, so the hidden container does not keep the 0
                    // width left by the collapse. openSearch overwrites it again with
                    // expandedWidth.
                    containerLp.width = finalWidth;
                    searchContainer.setLayoutParams(containerLp);

                    if (hideKeyboard) {
                        toggleKeyboard(false);
                    }
                    if (onSearchClosedListener != null) {
                        onSearchClosedListener.onSearchClosed();
                    }
                    // Uses the collapse animator, because animate is false.
                    updateSuggestions(false, false);

                    if (searchText.getText() != null) {
                        searchText.getText().clear();
                    }
                }
            });
            animatorSet.setDuration(300).start();
        }
    }
}
