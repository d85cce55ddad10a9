/*
 * Shows the final onboarding page: a title, a hand graphic holding a food image, terms text with
 * an inline link, and a continue button. The button calls the Completable set through
 * setDoneInterface and does nothing if none was set.
 */
package com.evleto.android.core.ui.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.splash.HandView;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class TermsStepView extends StepFlowPage {

    private Completable doneListener;

    public TermsStepView(Context context) {
        this(context, null, 0);
    }

    public TermsStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.onboarding_terms_step, this);

        LoadingButton continueButton = (LoadingButton) findViewById(R.id.otss_continue);
        // Assigns the field declared at the end of the class; it has to be set before the font and
        // linkify calls below use it.
        termsTextView = (TextView) findViewById(R.id.otss_terms);
        HandView hand = (HandView) findViewById(R.id.otss_hand);
        // Turning the hand 180 degrees in the plane and then 180 degrees about the X axis gives a
        // mirrored pose, and the food image is placed in it at its drawable's own size.
        hand.setRotation(180);
        hand.setRotationX(180);
        ImageView cutlerysWithFoodToDeliver = new ImageView(context);
        cutlerysWithFoodToDeliver.setImageResource(R.drawable.ovr_salad);
        hand.placeView(cutlerysWithFoodToDeliver, CoreUtils.getDrawableSize(R.drawable.ovr_salad));

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.otss_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, termsTextView);

        continueButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (doneListener != null) {
                    doneListener.done();
                }
            }
        });

        String termsString = getContext().getString(R.string.onBoardingFlow_finish_termsLink);
        // Spaces in the link text become non-breaking spaces so the link stays on one line; the
        // same string is given to linkifyTerms so it can find the link inside the full text.
        String termsUrl = termsString.replace(" ", "\u00A0");
        String fullTerms =
                getContext().getString(R.string.onBoardingFlow_finish_terms, termsUrl);
        // The link is drawn in white inside the formatted terms sentence.
        CoreUtils.linkifyTerms(termsTextView, termsUrl, fullTerms, termsTextView.getResources().getColor(R.color.white));
    }

    @Override
    public void setDoneInterface(Completable listener) {
        doneListener = listener;
    }

    private TextView termsTextView;

}
