/*
 * Shows either an email form or a restaurant suggestion form and, once a submission succeeds,
 * slides a thank-you panel in from the right. setup picks the starting form from the Mode and
 * tracks an "opened" analytics event. It also wires each form's submit listener to the matching
 * UserInputCallbacks method. The Bolts Task that method returns decides whether to advance to the
 * confirmation step or show the error in a Toast. currentStep records which child is on screen;
 * goToStep, showThankYouDetails and animateSwap all read it, so it must change only after they
 * have used it. setup has to run before any submission, since every listener is installed there.
 */
package com.evleto.android.core.ui.home.limited;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.AnalyticsProperties;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class UserInputView extends FrameLayout {

    /**
     * Tracks which panel is on screen; CONFIRM is reached only through goToStep after a successful
     * submission.
     */
    private enum Step {
        ADD_EMAIL(0),
        SUGGEST(1),
        CONFIRM(2);

        private int code;

        Step(int code) {
            this.code = code;
        }
    }

    /**
     * Chosen by the caller in setup to pick the first panel; unlike Step it has no confirmation
     * value.
     */
    public enum Mode {
        ADD_EMAIL, SUGGEST
    }

    /**
     * The Task outcome drives the flow: success moves to the confirmation panel, a fault shows its
     * message, and cancellation only hides the loading state. The Boolean value itself is never
     * read.
     */
    public interface UserInputCallbacks {
        Task<Boolean> addEmail(String email);
        Task<Boolean> suggestRestaurant(String name);
        void onConfirm();
    }

    /**
     * Horizontal distance in pixels each panel travels during a swap, read once from
     * CoreUtils.getScreenWidth() at construction.
     */
    private int slideDistance;
    private View confirmationView;
    private SuggestRestaurantView suggestView;
    private AddEmailView addEmailView;
    private CustomButton confirmButton;

    private TextView titleView;
    private TextView descriptionView;
    private ImageView imageView;

    /**
     * These start values match Mode.ADD_EMAIL; setup overwrites both.
     */
    private Step currentStep = Step.ADD_EMAIL;
    private Mode mode = Mode.ADD_EMAIL;

    private AnalyticsProperties analyticsData;

    public UserInputView(Context context) {
        this(context, null);
    }

    public UserInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout straight into this FrameLayout, so the findViewById calls below
        // resolve against its children.
        inflate(context, R.layout.user_input_view, this);

        slideDistance = CoreUtils.getScreenWidth();

        confirmationView = findViewById(R.id.usv_confirmation_step);
        suggestView = findViewById(R.id.usv_suggest);
        addEmailView = findViewById(R.id.usv_add_email);
        confirmButton = findViewById(R.id.usv_confirm_action);

        titleView = findViewById(R.id.usv_title);
        descriptionView = findViewById(R.id.usv_description);
        imageView = findViewById(R.id.usv_image);

        // Consume touches so they don't reach the views underneath
        setClickable(true);

        // Apply fonts
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, titleView);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, descriptionView);

        // Confirm Button
        confirmButton.setColorsAnimated(getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.sp_bg_button_pressed), true);
    }

    /**
     * Can be called again; each call replaces the submit and confirm listeners and tracks another
     * opened event. The analytics object is kept by reference and later receives the suggestion
     * text.
     */
    public void setup(final AnalyticsProperties analytics, Mode initialMode,
                      UserInputCallbacks callbacks, String email) {
        analyticsData = analytics;
        mode = initialMode;

        switch (mode) {
            case ADD_EMAIL:
                currentStep = Step.ADD_EMAIL;
                // The inactive form is made INVISIBLE rather than GONE, the same state animateSwap
                // uses for panels that have slid away.
                addEmailView.setVisibility(View.VISIBLE);
                suggestView.setVisibility(View.INVISIBLE);
                addEmailView.showKeyboard();

                Analytics.getInstance().track(AnalyticsEvent.NOTIFY_ME_OPENED,
                        EventCategory.LIMITATIONS, analyticsData);
                break;

            case SUGGEST:
                currentStep = Step.SUGGEST;
                addEmailView.setVisibility(View.INVISIBLE);
                suggestView.setVisibility(View.VISIBLE);
                suggestView.showKeyboard();

                Analytics.getInstance().track(AnalyticsEvent.SUGGEST_RESTAURANT_OPENED,
                        EventCategory.LIMITATIONS, analyticsData);
                break;
        }

        suggestView.setSuggestRestaurantInterface(new SuggestRestaurantView.OnSuggestionListener() {
            @Override
            public void onSuggestionSubmitted(final String suggestion) {
                // Loading is shown before the request and hidden first thing in the continuation,
                // so it is cleared whatever the outcome.
                suggestView.showLoading();
                callbacks.suggestRestaurant(suggestion)
                        .continueWith(new Continuation<Boolean, Void>() {
                            @Override
                            public Void then(Task<Boolean> task) {
                                suggestView.hideLoading(null);

                                // Success means the task finished without fault or cancellation; a
                                // cancelled task matches neither branch and leaves the form on
                                // screen.
                                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                    // Set on the shared analytics object before tracking, so the
                                    // thank-you event carries the submitted text.
                                    analyticsData.setSuggestion(suggestion);
                                    Analytics.getInstance().track(AnalyticsEvent.SUGGEST_RESTAURANT_THANK_YOU,
                                            EventCategory.LIMITATIONS, analyticsData);

                                    // goToStep runs while currentStep is still SUGGEST, which
                                    // selects the restaurant thank-you texts.
                                    goToStep(Step.CONFIRM);
                                } else if (task.isFaulted()) {
                                    Toast.makeText(getContext(), task.getError().getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }

                                return null;
                            }
                        });
            }
        });

        addEmailView.setEmail(email, new AddEmailView.OnEmailSubmitListener() {
            @Override
            public void onEmailSubmitted(String email) {
                addEmailView.showLoading();

                callbacks.addEmail(email)
                        .continueWith(new Continuation<Boolean, Void>() {
                            @Override
                            public Void then(Task<Boolean> task) {
                                addEmailView.hideLoading(null);
                                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                    Analytics.getInstance().track(AnalyticsEvent.NOTIFY_ME_THANK_YOU,
                                            EventCategory.LIMITATIONS, analyticsData);
                                    // Here currentStep is still ADD_EMAIL, so the email thank-you
                                    // texts and image are shown.
                                    goToStep(Step.CONFIRM);
                                } else if (task.isFaulted()) {
                                    Toast.makeText(getContext(), task.getError().getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }

                                return null;
                            }
                        });
            }
        });

        // Only forwards the click; this view neither changes step nor hides itself.
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                callbacks.onConfirm();
            }
        });
    }

    /**
     * Only CONFIRM triggers a transition; any other step just overwrites currentStep without
     * moving panels. The assignment must stay last, because showThankYouDetails and animateSwap
     * read currentStep to know which panel is being left.
     */
    private void goToStep(Step step) {
        switch (step) {
            case CONFIRM:
                showThankYouDetails();
                animateSwap(confirmationView, true);
                break;
        }

        currentStep = step;
    }

    /**
     * Picks the description and image by the step being left, ADD_EMAIL or SUGGEST; when
     * currentStep is already CONFIRM nothing changes.
     */
    private void showThankYouDetails() {
        if (currentStep == Step.ADD_EMAIL) {
            descriptionView.setText(R.string.suggestion_email_thankYou_details);
            imageView.setImageResource(R.drawable.user_get_notified);
        } else if (currentStep == Step.SUGGEST) {
            descriptionView.setText(R.string.suggestion_restaurant_thankYou_details);
            imageView.setImageResource(R.drawable.suggest_rest);
        }
    }

    /**
     * Maps currentStep to the visible child, which animateSwap uses as the outgoing panel.
     */
    private View getCurrentView() {
        switch (currentStep) {
            case CONFIRM:
                return confirmationView;
            case ADD_EMAIL:
                return addEmailView;
            case SUGGEST:
                return suggestView;
            default:
                return addEmailView;
        }
    }

    /**
     * Slides both panels together along X. With left true and a 1080-pixel slideDistance, the
     * current panel moves from 0 to -1080 and the next from 1080 to 0; with left false the
     * directions mirror. Start values are fixed, not read from the views' present positions.
     */
    private void animateSwap(final View nextView, boolean left) {
        AnimatorSet set = new AnimatorSet();
        // Captured before goToStep updates currentStep, so it refers to the outgoing panel.
        final View currentView = getCurrentView();

        if (left) {
            set.playTogether(
                    ObjectAnimator.ofFloat(currentView, "X", 0, -slideDistance),
                    ObjectAnimator.ofFloat(nextView, "X", slideDistance, 0)
            );
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(currentView, "X", 0, slideDistance),
                    ObjectAnimator.ofFloat(nextView, "X", -slideDistance, 0)
            );
        }

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hidden only after it has left the screen, so both panels stay visible during the
                // slide.
                currentView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The incoming panel, INVISIBLE until now, is revealed as it starts at its
                // off-screen offset.
                nextView.setVisibility(VISIBLE);
            }
        });

        set.start();
    }

    /**
     * Always reports the back press as not handled, leaving it to the caller.
     */
    public boolean handleBack() {
        return false;
    }

}
