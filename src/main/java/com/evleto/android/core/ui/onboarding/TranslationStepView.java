/*
 * Runs the onboarding step where the user keeps the current language or picks another from a list
 * loaded asynchronously. Keep sends an empty string to the listener. Choose cancels any earlier
 * fetch, starts a new cancellable load of supported languages and shows the picker when it
 * finishes. A picked language goes straight to the listener. The chooseButton's loading state
 * blocks both buttons while a fetch is pending, and languageDialog is non-null only from a choose
 * click until the picker is dismissed or the fetch faults.
 */
package com.evleto.android.core.ui.onboarding;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.language.LanguagePickerDialog;
import com.evleto.android.core.ui.language.PickerDismissListener;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class TranslationStepView extends StepFlowPage {

    private TranslationStepListener listener;

    private LoadingButton keepButton;

    private LoadingButton chooseButton;

    private LanguagePickerDialog languageDialog;

    private String selectedTranslation;

    private CancellationTokenSource cancellationSource;

    public TranslationStepView(Context context) {
        this(context, null, 0);
    }

    public TranslationStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.onboarding_translation_step, this);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.ots_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.ots_subtitle));

        keepButton = (LoadingButton) findViewById(R.id.ots_keep);
        chooseButton = (LoadingButton) findViewById(R.id.ots_choose);

        keepButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                onKeepClicked();
            }
        });
        chooseButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                onChooseClicked();
            }
        });
    }

    public void setTranslationStepInterface(TranslationStepListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canProceed() {
        if (languageDialog != null) {
            languageDialog.dismiss();
            return true;
        }
        return false;
    }

    private void onKeepClicked() {
        // Ignored while a language fetch is loading.
        if (chooseButton.isLoading()) {
            return;
        }
        // Sends an empty string rather than a language code.
        listener.onSetTranslation("");
    }

    private void onChooseClicked() {
        if (chooseButton.isLoading()) {
            return;
        }
        // Any earlier fetch is cancelled before a new token source replaces it.
        if (cancellationSource != null) {
            cancellationSource.cancel();
        }
        cancellationSource = new CancellationTokenSource();
        // An existing picker is reused; it is cleared on dismiss or when the fetch faults.
        if (languageDialog == null) {
            languageDialog = new LanguagePickerDialog(getContext());
        }
        chooseButton.startLoading();
        // The token comes from the source created for this click, so a later click or a picker
        // dismiss can cancel this fetch.
        getSandBox().getTotals().getSupportedLanguages(cancellationSource.getToken()).continueWith(
                new Continuation<List<String>, Void>() {
                    @Override
                    public Void then(Task<List<String>> task) {
                        // A faulted fetch only stops loading and drops the unshown picker;
                        // otherwise the picker shows the loaded languages.
                        if (!task.isFaulted()) {
                            // The picker is attached to the activity's content view, with the
                            // language list ordered by orderLanguages using "ro" and the fetched
                            // codes.
                            languageDialog.show((ViewGroup) getRootView().findViewById(android.R.id
                                            .content), false,
                                    LocaleUtils.getLanguageName("ro"),
                                    LanguagePickerDialog.orderLanguages(null, "ro", task
                                            .getResult()),
                                    "", new PickerDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            // Dismissing cancels whatever fetch is still tied to
                                            // the current token and clears the picker, so the next
                                            // choose click builds a new one.
                                            if (cancellationSource != null) {
                                                cancellationSource.cancel();
                                            }
                                            languageDialog = null;
                                        }

                                        @Override
                                        public boolean onItemClick(Object chosenValue, View view) {
                                            // The chosen value is cast to String and passed on at
                                            // once. The listener is null-checked here but not in
                                            // onKeepClicked.
                                            selectedTranslation = (String) chosenValue;
                                            if (listener != null) {
                                                listener.onSetTranslation(selectedTranslation);
                                            }
                                            return false;
                                        }
                                    });
                            chooseButton.stopLoading();
                        } else {
                            languageDialog = null;
                            chooseButton.stopLoading();
                        }
                        return null;
                    }
                }
        );
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    public interface TranslationStepListener {

        void onSetTranslation(String language);

    }

}
