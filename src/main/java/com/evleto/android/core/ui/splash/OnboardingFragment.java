/*
 * Hosts an OnboardingFlowView and gives it an OnboardingDelegate that connects flow events to the
 * session object obtained from CoreManager. During the flow, the delegate collects a location and
 * a translation string. On complete, it registers the terms agreement, starts a menu translation
 * if a string arrived, saves the pending location, and then tells the activity, either as a
 * HomeNavigator or by finishing it. The public methods forward to the view or the delegate.
 */
package com.evleto.android.core.ui.splash;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.home.HomeNavigator;
import com.evleto.android.core.ui.onboarding.OnboardingDelegate;
import com.evleto.android.core.ui.onboarding.OnboardingFlowView;

public class OnboardingFragment extends Fragment {

    private String email = null;
    private Address pendingProfile = null;

    private OnboardingFlowView onboardingView;

    private OnboardingDelegate delegate;

    public static OnboardingFragment newInstance() {
        return new OnboardingFragment();
    }

    public OnboardingFragment() {
        // Gives the fragment an empty, non-null arguments bundle.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container must be non-null, since its context builds the flow view.
        onboardingView = new OnboardingFlowView(container.getContext());
        // The delegate is kept in a field so that the public complete() can run the same finishing
        // steps.
        onboardingView.setDelegate(delegate = new OnboardingDelegate() {
            @Override
            public boolean needsTranslation() {
                return LocaleUtils.isTranslationEnabled("ro", CoreManager.getInstance().getSession());
            }

            @Override
            public void setUserLocation(Address userLocation) {
                // The store fetch starts at once, but the location is only saved when complete()
                // runs.
                getCoreComponent().getFees().fetchStore(userLocation);
                pendingProfile = userLocation;
            }

            @Override
            public void setTranslation(String translation) {
                // Kept in the email field and used by complete() for the LanguageSetting.
                email = translation;
            }

            @Override
            public void complete() {
                getCoreComponent().getTotals().registerTermsAgreement();
                // Skipped when no translation string arrived; an empty string still sends a
                // request, with the last flag set to false.
                if (null != email) {
                    LanguageSetting languageSetting = new LanguageSetting(
                            getCoreComponent().getCart().getDisplayName(),
                            "ro",
                            email,
                            !TextUtils.isEmpty(email));

                    // The token source is not kept, so nothing here can cancel the request; the
                    // continuation discards its outcome.
                    CancellationToken cancellationToken = new CancellationTokenSource().getToken();
                    getCoreComponent().getTranslator()
                            .translateMenu(languageSetting, cancellationToken).continueWith(
                            new Continuation<Void, Object>() {
                                @Override
                                public Object then(Task<Void> task) {
                                    return null;
                                }
                            },
                            cancellationToken);
                }
                if (null != pendingProfile) {
                    getCoreComponent().getTotals().saveSession(pendingProfile);
                }

                // Activities that are a HomeNavigator are notified; any other activity is
                // finished.
                if (getActivity() instanceof HomeNavigator) {
                    ((HomeNavigator) getActivity()).onOnboardingFinished();
                } else {
                    getActivity().finish();
                }
            }

            @Override
            public UserInfo getConfig() {
                return getCoreComponent().getCart();
            }

            @Override
            public void skip() {
                // Skipping onboarding logs the session out.
                getCoreComponent().getTotals().logout();
            }

            @Override
            public boolean hasUserLocation() {
                // True only when "overview_displayed" is false and "join_overview_displayed" is
                // true; a missing value counts as false for both.
                return !CoreManager.getBooleanPref("overview_displayed", false)
                        && CoreManager.getBooleanPref("join_overview_displayed", false);
            }
        });
        return onboardingView;
    }

    /**
     * This and the methods below do nothing before onCreateView, and handleBackPressed returns
     * false then.
     */
    public void showView() {
        if (null != onboardingView) {
            onboardingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideView() {
        if (null != onboardingView) {
            onboardingView.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes the flow as its last step would, for example after a link has been claimed.
     */
    public void complete() {
        // Null before onCreateView, so a call then does nothing.
        if (null != delegate) {
            delegate.complete();
        }
    }

    public void reload() {
        if (null != onboardingView) {
            onboardingView.reset();
        }
    }

    public boolean handleBackPressed() {
        if (null != onboardingView) {
            return onboardingView.onBackPressed();
        }
        return false;
    }

    public void onPermissionsResult(boolean interactive) {
        if (null != onboardingView) {
            // Forwards the permission result to the flow view's address step, with the interactive
            // flag unchanged.
            onboardingView.handleAddressBack(interactive);
        }
    }

    /**
     * Every session call in this fragment goes through this lookup on each use.
     */
    private CheckoutScreen getCoreComponent() {
        return CoreManager.getInstance().getSession();
    }
}
