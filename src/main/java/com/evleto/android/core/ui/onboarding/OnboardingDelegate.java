package com.evleto.android.core.ui.onboarding;

import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.UserInfo;

/**
 * Host side of onboarding; it supplies state and receives each step's result.
 */
public interface OnboardingDelegate {

    /**
     * Indicates if the delegate already has an user location.
     *
     * @return true if there is a location already set.
     */
    boolean hasUserLocation();

    /**
     * Callback for updating the user location.
     *
     * @param address The address to set.
     */
    void setUserLocation(Address address);

    /**
     * Callback for updating the current translation to the chosen one.
     */
    void setTranslation(String language);

    /**
     * Indicates if the user needs to chose the translation to use in the UI.
     *
     * @return If the flow needs to offer the translation step view.
     */
    boolean needsTranslation();

    /**
     * Callback for completed flow.
     */
    void complete();

    /**
     * @return The profile or null if the user isn't authenticated.
     */
    UserInfo getConfig();

    /**
     * Skips the current flow.
     */
    void skip();

}
