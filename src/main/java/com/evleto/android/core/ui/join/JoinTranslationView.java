/*
 * Step-flow page where the user either keeps the current language or picks a translation language.
 * The choose button fetches supported languages from the session totals asynchronously and shows
 * loading on the button until the task finishes. It then opens a language picker whose selection
 * goes to the TranslationListener. Each fetch gets its own CancellationTokenSource, so a new
 * choose click or dismissing the picker cancels the pending one, and canProceed returns true only
 * while a picker is held, dismissing it first.
 */
package com.evleto.android.core.ui.join;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.CoreManager;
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

public class JoinTranslationView extends StepFlowPage {

    /**
     * Created on the first choose click and then reused; set back to null when the picker is
     * dismissed, so the next click builds a new one.
     */
    private LanguagePickerDialog translationDialog;
    private String selectedTranslation;

    /**
     * Token source for the latest supported-languages fetch; replaced on every choose click.
     */
    private CancellationTokenSource translationRequest;

    private LoadingButton keepButton;
    private LoadingButton chooseButton;

    private TranslationListener translationListener;

    public JoinTranslationView(Context context) {
        this(context, null, 0);
    }

    public JoinTranslationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.join_translation_step, this);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.jts_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.jts_subtitle));

        keepButton = (LoadingButton) findViewById(R.id.jts_keep);
        chooseButton = (LoadingButton) findViewById(R.id.jts_choose);

        keepButton.setOnClickListener(new DebouncedClickListener() {
            @Override protected void doOnClick(View v) {
                onKeepClicked();
            }
        });

        chooseButton.setOnClickListener(new DebouncedClickListener() {
            @Override protected void doOnClick(View v) {
                onChooseClicked();
            }
        });

    }

    public void setTranslationStepInterface(TranslationListener translationListener) {
        this.translationListener = translationListener;
    }

    @Override
    public boolean canProceed() {
        if (translationDialog != null) {
            translationDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Passing null tells the listener to keep the current language; setTranslationStepInterface
     * must have been called first, and clicks are ignored while a fetch is loading.
     */
    private void onKeepClicked() {
        if (chooseButton.isLoading()) {
            return;
        }

        translationListener.onSetTranslation(null);
    }


    private void onChooseClicked() {
        if (chooseButton.isLoading()) {
            return;
        }

        // Cancel the earlier fetch, if any, before a fresh token source is made for this one.
        if (translationRequest != null) {
            translationRequest.cancel();
        }

        translationRequest = new CancellationTokenSource();

        if (translationDialog == null) {
            translationDialog = new LanguagePickerDialog(getContext());
        }

        chooseButton.showLoading();

        // continueWith runs for every outcome: any task that is not faulted opens the picker, and
        // the button's loading state is cleared on both paths.
        getSandBox().getTotals().getSupportedLanguages(translationRequest.getToken()).continueWith(new Continuation<List<String>, Void>() {
            @Override
            public Void then(final Task<List<String>> task) {
                if (!task.isFaulted()) {
                    translationDialog.show((ViewGroup) getRootView().findViewById(android.R.id.content), false,
                            LocaleUtils.getLanguageName("ro"),
                            LanguagePickerDialog.orderLanguages(null, "ro", task.getResult()),
                            "", new PickerDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Dismissal cancels the current fetch token and forgets the dialog.
                            if (translationRequest != null) {
                                translationRequest.cancel();
                            }
                            translationDialog = null;
                        }

                        @Override
                        public boolean onItemClick(Object itemValue, View view) {
                            // Item values are cast to String, stored as the selection and
                            // forwarded to the listener when one is set.
                            selectedTranslation = (String) itemValue;

                            if (translationListener != null) {
                                translationListener.onSetTranslation(selectedTranslation);
                            }

                            return false;
                        }
                    });

                    chooseButton.hideLoading();
                }
                else {
                    chooseButton.hideLoading();
                }
                return null;
            }
        });
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * Receives the chosen language value, or null when the user keeps the current language.
     */
    public static interface TranslationListener {
        void onSetTranslation(String isoLang);
    }

}
