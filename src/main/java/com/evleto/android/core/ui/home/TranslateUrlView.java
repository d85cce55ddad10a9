/*
 * Two-panel prompt that walks the user through opting into translation for one address. setStep
 * drives a small state machine over TranslateStep: each case rewires the second panel's texts and
 * click actions, checks the previous step, still held in the step field until setStep ends, to
 * decide whether to slide the panels or dismiss the picker, and then records the new step. The
 * CHOOSE step loads the supported languages asynchronously and opens a LanguagePickerDialog;
 * picking a language reports it through the callback and moves to DONE. bind must supply the
 * callback and address before the user taps anything, since every skip, choice and done action
 * uses them.
 */
package com.evleto.android.core.ui.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.ui.language.LanguagePickerDialog;
import com.evleto.android.core.ui.language.PickerDismissListener;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;
import java.util.Locale;

/**
 * Class responsible for displaying the options to the users to translate to their chosen language
 *
 */
public class TranslateUrlView extends FrameLayout {

    private CustomButton translateButton, secondTranslateButton;
    private ViewGroup firstStep, secondStep;
    private TextView noTranslateText, secondNoTranslateText, titleText, subtitleText, secondTitleText, secondSubtitleText;
    private LanguagePickerDialog languagePicker;
    /**
     * Current step; setStep reads it as the previous step and overwrites it only as its last
     * statement.
     */
    private TranslateStep step = TranslateStep.INITIAL;
    /**
     * address is the key passed to findCard and stored in a new LanguageSetting; selectedLanguage
     * is the code picked in the picker and named in the DONE texts.
     */
    private String address, selectedLanguage;
    /**
     * Screen width in pixels, read once in the constructor; the panels slide by this much so the
     * hidden one sits just off screen.
     */
    private int slideDistance;
    private TranslateUrlCallback callback;
    /**
     * Cancelled through cancel() before a new language load starts and when the picker is dismissed, so
     * only the newest load can open the picker.
     */
    private bolts.CancellationTokenSource pendingTask;

    public TranslateUrlView(Context context) {
        this(context, null);
    }

    public TranslateUrlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslateUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // These light colours match setDarkMode(false), so a view that is never put in dark mode
        // already has the light look.
        setBackgroundColor(getResources().getColor(R.color.white));
        LayoutInflater.from(getContext()).inflate(R.layout.translate_url_view, this);
        this.translateButton = (CustomButton) findViewById(R.id.tv_translate);
        this.noTranslateText = (TextView) findViewById(R.id.tv_no_translate);
        this.secondTranslateButton = (CustomButton) findViewById(R.id.tv_second_translate);
        this.secondNoTranslateText = (TextView) findViewById(R.id.tv_second_no_translate);
        this.titleText = (TextView) findViewById(R.id.tv_title);
        this.subtitleText = (TextView) findViewById(R.id.tv_subtitle);
        this.secondTitleText = (TextView) findViewById(R.id.tv_second_title);
        this.secondSubtitleText = (TextView) findViewById(R.id.tv_second_subtitle);

        FontLoader.getInstance().applyFont(FontFace.MAIN_LIGHT, this.titleText, this.secondTitleText, this.translateButton,
                this.noTranslateText, this.secondTranslateButton, this.secondNoTranslateText);

        FontLoader.getInstance().applyFont(FontFace.SANS_LIGHT, this.subtitleText, this.secondSubtitleText);

        this.translateButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        this.secondTranslateButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        this.firstStep = (ViewGroup) findViewById(R.id.tv_first_step);
        this.secondStep = (ViewGroup) findViewById(R.id.tv_second_step);
        this.languagePicker = new LanguagePickerDialog(getContext());

        // First wiring of the first panel; setStep(INITIAL) installs the same listeners again when
        // the user comes back to it.
        this.translateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                setStep(TranslateStep.MORE);
            }
        });
        // Skip from either panel notifies the callback first and then shows the DISABLED panel;
        // callback is null until bind has run.
        this.noTranslateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSkip();
                setStep(TranslateStep.DISABLED);
            }
        });
        this.secondNoTranslateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSkip();
                setStep(TranslateStep.DISABLED);
            }
        });

        this.slideDistance = Dimens.INSTANCE.getScreenWidth();
    }

    public void bind(TranslateUrlCallback callback, String address) {
        this.address = address;
        this.callback = callback;
    }

    /**
     * Dark mode recolours both buttons through animateBounds with the home colours and the image
     * corner radius, turns titles white and gives the skip links the subtitle colour; light mode
     * restores the main colour everywhere.
     */
    public void setDarkMode(boolean darkMode) {
        if (darkMode) {
            setBackgroundColor(getResources().getColor(R.color.as_bg_color));
            translateButton.animateBounds(getResources().getColor(R.color.home_bg_button), getResources().getColor(R.color.home_bg_button_pressed),
                    0, 0, getResources().getDimensionPixelSize(R.dimen.image_corner_radius), false);
            secondTranslateButton.animateBounds(getResources().getColor(R.color.home_bg_button), getResources().getColor(R.color.home_bg_button_pressed),
                    0, 0, getResources().getDimensionPixelSize(R.dimen.image_corner_radius), false);
            titleText.setTextColor(getResources().getColor(R.color.white));
            subtitleText.setTextColor(getResources().getColor(R.color.white));
            secondTitleText.setTextColor(getResources().getColor(R.color.white));
            secondSubtitleText.setTextColor(getResources().getColor(R.color.white));
            noTranslateText.setTextColor(getResources().getColor(R.color.as_subtitle_color));
            secondNoTranslateText.setTextColor(getResources().getColor(R.color.as_subtitle_color));

        } else {
            setBackgroundColor(getResources().getColor(R.color.white));
            translateButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
            secondTranslateButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
            noTranslateText.setTextColor(getResources().getColor(R.color.main_color));
            titleText.setTextColor(getResources().getColor(R.color.main_color));
            subtitleText.setTextColor(getResources().getColor(R.color.main_color));
            secondTitleText.setTextColor(getResources().getColor(R.color.main_color));
            secondSubtitleText.setTextColor(getResources().getColor(R.color.main_color));
            noTranslateText.setTextColor(getResources().getColor(R.color.main_color));
            secondNoTranslateText.setTextColor(getResources().getColor(R.color.main_color));
        }
    }

    /**
     * Lets the owner handle back: any step other than INITIAL returns to the first panel and
     * reports true, while on INITIAL it returns false so the caller can handle back itself.
     */
    public boolean goBack() {
        if (this.step != TranslateStep.INITIAL) {
            setStep(TranslateStep.INITIAL);
            return true;
        }
        return false;
    }

    /**
     * Order matters: cases test this.step, which still holds the previous step, and the assignment
     * at the end makes the new step current even though CHOOSE has only started its load.
     */
    private void setStep(TranslateStep step) {
        switch (step) {
            case INITIAL:
                // Slides the second panel away and rewires the first panel's buttons.
                hideSecondStep();
                translateButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        setStep(TranslateStep.MORE);
                    }
                });
                noTranslateText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onSkip();
                        setStep(TranslateStep.DISABLED);
                    }
                });
                break;

            // MORE explains translation and offers either choosing a language or skipping.
            case MORE:
                ((TextView) findViewById(R.id.tv_second_title)).setText(getResources().getString(R.string.home_translations_more_title));
                ((TextView) findViewById(R.id.tv_second_subtitle)).setText(getResources().getString(R.string.home_translations_more_text));

                this.secondTranslateButton.setCustomText(R.string.home_translations_actionButton);
                this.secondTranslateButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        setStep(TranslateStep.CHOOSE);
                    }
                });

                this.secondNoTranslateText.setText(R.string.home_translations_more_skip);
                this.secondNoTranslateText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onSkip();
                        setStep(TranslateStep.DISABLED);
                    }
                });
                // From INITIAL the second panel must slide in; from CHOOSE it is already showing
                // and only the open picker is dismissed.
                if (this.step == TranslateStep.INITIAL) {
                    showSecondStep();
                } else if (this.step == TranslateStep.CHOOSE) {
                    languagePicker.dismiss();
                }
                break;

            case CHOOSE:
                if (pendingTask != null) {
                    pendingTask.cancel();
                }
                pendingTask = new bolts.CancellationTokenSource();
                // The token is passed both to the load and to continueWith, so a cancel also keeps
                // the continuation that would open the picker from running.
                CoreManager.getInstance().getSession().getTranslations().getSupportedLanguages(pendingTask.getToken()).continueWith(new bolts.Continuation<List<String>, Void>() {
                    @Override
                    public Void then(bolts.Task<List<String>> task) {
                        // Does nothing when the task reports isFaulted() or isCancelled(); the picker then
                        // never opens and the step stays CHOOSE.
                        if (!task.isFaulted() && !task.isCancelled()) {
                            final LanguageSetting cd = CoreManager.getInstance().getSession().getTranslations().findCard(
                                    TranslateUrlView.this.address);
                            final boolean show;
                            final LanguageSetting setting;

                            // An enabled stored setting for this address is used and its locale
                            // preselected; otherwise a fresh enabled setting for the current user,
                            // this address and the device language supplies the title and
                            // ordering, and an empty string is passed instead of a locale code.
                            if (cd != null && cd.isEnabled()) {
                                setting = cd;
                                show = true;
                            } else {
                                setting = new LanguageSetting(CoreManager.getInstance().getSession().getUser().getUserId(),
                                        TranslateUrlView.this.address, Locale.getDefault().getLanguage(), true);
                                show = false;
                            }

                            // The picker attaches to the activity's content view, found from the
                            // root view, and is titled with the setting's language name and given
                            // the fetched languages in the order orderLanguages returns.
                            TranslateUrlView.this.languagePicker.show(
                                    (ViewGroup) TranslateUrlView.this.getRootView().findViewById(android.R.id.content),
                                    false, LocaleUtils.getLanguageName(setting.getLanguageCode()),
                                    LanguagePickerDialog.orderLanguages(setting.getLocaleCode(),
                                            setting.getLanguageCode(), task.getResult()),
                                    show ? setting.getLocaleCode() : "", new PickerDismissListener() {

                                        @Override
                                        public void onDismiss() {
                                            if (TranslateUrlView.this.pendingTask != null) {
                                                TranslateUrlView.this.pendingTask.cancel();
                                            }
                                        }

                                        @Override
                                        public boolean onItemClick(Object item, View view) {
                                            // The picked item is taken as a language code string
                                            // and stored before DONE runs, because DONE formats
                                            // its texts from selectedLanguage.
                                            TranslateUrlView.this.selectedLanguage = (String) item;
                                            TranslateUrlView.this.callback.onLanguageSelected(selectedLanguage);
                                            TranslateUrlView.this.setStep(TranslateStep.DONE);
                                            return false;
                                        }
                                    });
                        }
                        return null;
                    }
                }, pendingTask.getToken());
                break;

            // setStep(DONE) is only called from the picker's item click, and unlike MORE and
            // DISABLED this case never slides the panels.
            case DONE:
                ((TextView) findViewById(R.id.tv_second_title)).setText(
                        getResources().getString(R.string.home_translations_more_translateTo, LocaleUtils.getLanguageName(this.selectedLanguage))
                );
                ((TextView) findViewById(R.id.tv_second_subtitle)).setText(
                        getResources().getString(R.string.home_translations_languageChosen, LocaleUtils.getLanguageName(this.selectedLanguage))
                );

                // Done only reports onDone; leaving the view is up to the callback.
                this.secondTranslateButton.setCustomText(R.string.misc_done);
                this.secondTranslateButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        callback.onDone();
                    }
                });

                this.secondNoTranslateText.setText(R.string.misc_change);
                this.secondNoTranslateText.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View view) {
                        setStep(TranslateStep.CHOOSE);
                    }
                });
                break;

            // From INITIAL the panels slide first, while from MORE the second panel is already
            // showing; Done finishes through the callback and Change reopens the picker.
            case DISABLED:
                if (this.step == TranslateStep.INITIAL) {
                    showSecondStep();
                }

                ((TextView) findViewById(R.id.tv_second_title)).setText(getResources().getString(R.string.home_translations_disabled_title));
                ((TextView) findViewById(R.id.tv_second_subtitle)).setText(getResources().getString(R.string.home_translations_disabled_text));

                this.secondTranslateButton.setCustomText(R.string.misc_done);
                this.secondTranslateButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        callback.onDone();
                    }
                });

                this.secondNoTranslateText.setText(R.string.misc_change);
                this.secondNoTranslateText.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View view) {
                        setStep(TranslateStep.CHOOSE);
                    }
                });
                break;

            default:
                break;
        }
        this.step = step;
    }

    /**
     * Three animators run together: the second panel moves in from one screen width to the right
     * while the first fades out and moves one width left; visibility is set right after start so
     * the second panel is drawn during the slide.
     */
    private void showSecondStep() {
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(secondStep, "X", slideDistance, 0),
                ObjectAnimator.ofFloat(firstStep, "alpha", 1f, 0),
                ObjectAnimator.ofFloat(firstStep, "X", 0, -slideDistance)
        );
        animatorSet.start();
        secondStep.setVisibility(VISIBLE);

        this.secondTranslateButton.setGravity(Gravity.RIGHT);
        this.secondTranslateButton.setGravity(Gravity.CENTER);
    }

    /**
     * Mirror of showSecondStep; the second panel is only moved off screen and its visibility is
     * left as it was.
     */
    private void hideSecondStep() {
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(secondStep, "X", 0, slideDistance),
                ObjectAnimator.ofFloat(firstStep, "alpha", 0, 1),
                ObjectAnimator.ofFloat(firstStep, "X", -slideDistance, 0)
        );
        animatorSet.start();
    }

    /**
     * INITIAL shows the first panel; every other step reuses the second panel with different texts
     * and actions.
     */
    private enum TranslateStep {
        INITIAL, MORE, CHOOSE, DONE, DISABLED
    }
}
