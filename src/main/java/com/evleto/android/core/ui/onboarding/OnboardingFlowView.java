/*
 * Runs the onboarding as an animated sequence of step pages kept in an ordered list, with
 * currentStep marking the page on screen. setDelegate or reset builds that list from the
 * delegate's answers, and each page is created lazily once and added as a page. Page callbacks
 * move forward with goToNextStep, while back presses first let the visible page handle them and
 * then move one step back. Every transition computes the index offset between steps before
 * currentStep is updated, so the animation direction matches the move.
 */
package com.evleto.android.core.ui.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.stepflow.AnimatedFrameLayout;
import com.lormevo.android.widgets.stepflow.StepFlowPage;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFlowView extends AnimatedFrameLayout {

    private OnboardingWelcomeView welcomeView;

    private AddressStepView addressView;

    private TranslationStepView translationView;

    private TermsStepView termsView;

    private OnboardingDelegate delegate;

    private List<OnboardingStep> steps = new ArrayList<>();

    private OnboardingStep currentStep = OnboardingStep.WELCOME;

    public OnboardingFlowView(Context context) {
        this(context, null, 0);
    }

    public OnboardingFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(getResources().getColor(R.color.main_color));
    }

    /**
     * Called when the Back button is pressed.
     *
     * @return true if the back was handled
     */
    public boolean onBackPressed() {
        // Every branch gives the visible page the first chance to handle back. A page that returns
        // true from canProceed has handled it. Otherwise the flow moves one step back and returns
        // false on the first step, so the caller can handle the press.
        StepFlowPage visibleStep = getOrCreateStepView(currentStep);
        switch (currentStep) {
            case PICK_ADDRESS: {
                if (visibleStep.canProceed()) {
                    return true;
                }
                return goToPreviousStep(null);
            }
            case TRANSLATIONS: {
                if (visibleStep.canProceed()) {
                    return true;
                }
                return goToPreviousStep(null);
            }
            case ACCEPT_TERMS: {
                if (visibleStep.canProceed()) {
                    return true;
                }
                return goToPreviousStep(null);
            }
            default: {
                if (visibleStep.canProceed()) {
                    return true;
                }
                return goToPreviousStep(null);
            }
        }
    }

    /**
     * Sets the delegate and builds the steps.
     *
     * @param delegate The delegate.
     */
    public void setDelegate(OnboardingDelegate delegate) {
        // The delegate must be set here before anything else, because building the steps reads it
        // right away.
        this.delegate = delegate;
        buildSteps();
    }

    /**
     * Clears all steps and views and rebuilds the flow.
     */
    public void reset() {
        removeAllViews();
        steps.clear();
        // currentStep is cleared while the cached views are dropped; buildSteps sets it again
        // right after.
        currentStep = null;
        welcomeView = null;
        addressView = null;
        translationView = null;
        termsView = null;
        buildSteps();
    }

    public boolean handleAddressBack(boolean toggle) {
        // Forwards the toggle only while the address page is current; addressView is non-null then
        // because showing that step creates it.
        if (currentStep == OnboardingStep.PICK_ADDRESS) {
            return addressView.onStepAction(toggle);
        }
        return false;
    }

    private void buildSteps() {
        View visible = null;

        // with a location already known, only the address step is shown
        if (delegate.hasUserLocation()) {
            steps.add(OnboardingStep.PICK_ADDRESS);
            currentStep = OnboardingStep.PICK_ADDRESS;
            visible = getOrCreateStepView(OnboardingStep.PICK_ADDRESS);
        } else {
            // set current and add the first step
            steps.add(OnboardingStep.WELCOME);
            currentStep = OnboardingStep.WELCOME;
            visible = getOrCreateStepView(OnboardingStep.WELCOME);

            // the address step is always added
            steps.add(OnboardingStep.PICK_ADDRESS);
            if (visible == null) {
                currentStep = OnboardingStep.PICK_ADDRESS;
                visible = getOrCreateStepView(OnboardingStep.PICK_ADDRESS);
            }

            // only add if we need to
            if (delegate.needsTranslation()) {
                steps.add(OnboardingStep.TRANSLATIONS);
                if (visible == null) {
                    currentStep = OnboardingStep.TRANSLATIONS;
                    visible = getOrCreateStepView(OnboardingStep.TRANSLATIONS);
                }
            }

            steps.add(OnboardingStep.ACCEPT_TERMS);
            if (visible == null) {
                currentStep = OnboardingStep.ACCEPT_TERMS;
                visible = getOrCreateStepView(OnboardingStep.ACCEPT_TERMS);
            }
        }

        // show the current step's view
        visible.setVisibility(VISIBLE);
    }

    private boolean goToPreviousStep(Runnable completeAction) {
        // An index of 0 (first step) or -1 (step not in the list) returns false without moving.
        int currentIndex = steps.indexOf(currentStep);
        if (currentIndex > 0) {
            OnboardingStep previous = steps.get(currentIndex - 1);
            showStep(previous, completeAction);
            return true;
        }

        return false;
    }

    /**
     * Each page is created at most once, gets its callbacks wired to the delegate and the step
     * navigation, and is added with addPage. Later calls return the cached view.
     */
    private StepFlowPage getOrCreateStepView(OnboardingStep intendedStep) {
        switch (intendedStep) {
            case WELCOME: {
                if (welcomeView == null) {
                    welcomeView = new OnboardingWelcomeView(getContext());
                    welcomeView.bindProfile(delegate.getConfig());
                    welcomeView.setOnboardingWelcomeInterface(new OnboardingWelcomeView.OnboardingWelcomeListener() {
                        @Override
                        public void onProceed() {
                            // The profile is bound again before moving on, so the welcome page
                            // shows the delegate's current state if the user comes back.
                            welcomeView.bindProfile(delegate.getConfig());
                            goToNextStep(null);
                        }

                        @Override
                        public void onLogout() {
                            delegate.skip();
                            welcomeView.bindProfile(null);
                        }

                        @Override
                        public void onAuthDismissed() {
                            welcomeView.bindProfile(delegate.getConfig());
                        }
                    });
                    addPage(welcomeView);
                }
                return welcomeView;
            }
            case ACCEPT_TERMS: {
                if (termsView == null) {
                    termsView = new TermsStepView(getContext());
                    termsView.setDoneInterface(new Completable() {
                        @Override
                        public void done() {
                            if (delegate != null) {
                                delegate.complete();
                            }
                        }
                    });
                    addPage(termsView);
                }
                return termsView;
            }
            case PICK_ADDRESS: {
                if (addressView == null) {
                    addressView = new AddressStepView(getContext());
                    // Saved when the page is created: if a location already existed, the list
                    // holds only this step, so a new address completes the flow instead of moving
                    // forward.
                    final boolean hadLocation = delegate.hasUserLocation();
                    addressView.setAddressStepInterface(new AddressStepView.AddressStepListener() {

                        @Override
                        public void onSetLocation(Address address) {
                            delegate.setUserLocation(address);

                            if (!hadLocation) {
                                goToNextStep(null);
                            } else {
                                delegate.complete();
                            }
                        }

                    });
                    addPage(addressView);
                }
                return addressView;
            }
            case TRANSLATIONS: {
                if (translationView == null) {
                    translationView = new TranslationStepView(getContext());
                    translationView.setTranslationStepInterface(new TranslationStepView.TranslationStepListener() {

                        @Override
                        public void onSetTranslation(String languageCode) {
                            delegate.setTranslation(languageCode);
                            goToNextStep(null);
                        }

                    });
                    addPage(translationView);
                }
                return translationView;
            }
        }
        return welcomeView;
    }

    private void goToNextStep(Runnable onAnimationCompleted) {
        // Does nothing on the last step, since the next index would equal the list size.
        int currentIndex = steps.indexOf(currentStep);
        int nextIndex = currentIndex + 1;
        if (nextIndex < steps.size()) {
            OnboardingStep next = steps.get(nextIndex);
            showStep(next, onAnimationCompleted);
        }
    }

    private void showStep(OnboardingStep destination, Runnable onAnimationCompleted) {
        // The offset and the outgoing view are taken while currentStep still points at the old
        // step; currentStep changes only after the animation has started.
        int offset = stepOffset(destination);
        StepFlowPage nextStep = getOrCreateStepView(destination);
        StepFlowPage currentStepView = getOrCreateStepView(currentStep);
        animateTransition(nextStep, currentStepView, offset, false, onAnimationCompleted);
        currentStep = destination;
    }

    private int stepOffset(OnboardingStep destinationStep) {
        // Gives the signed distance in the step list, for example +1 from PICK_ADDRESS (index 1)
        // to ACCEPT_TERMS (index 2) and -1 going back.
        int indexOfDestination = steps.indexOf(destinationStep);
        int indexOfCurrent = steps.indexOf(currentStep);
        return indexOfDestination - indexOfCurrent;
    }

    private enum OnboardingStep {WELCOME, PICK_ADDRESS, TRANSLATIONS, ACCEPT_TERMS}

}
