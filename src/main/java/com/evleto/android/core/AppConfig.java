/*
 * Holds the brand and feature values of this build as plain fields, each set through its own
 * setter and read by the application through SettingsLoader.getAppConfig. Several getters answer
 * under names unlike their field. hasRestaurantSelected returns the branded flag,
 * hasLastAccessedLocation the merchant-login flag and isRestartAllowed the payments flag. getValue
 * returns the landing-page action keys and getInfoUrl the external page URL. getShareText builds
 * its text afresh on each call from the app name and redirect link.
 */
package com.evleto.android.core;

import android.text.TextUtils;

import com.evleto.android.core.utils.SettingsLoader;

/**
 * Brand and feature configuration of this build, filled once by SettingsLoader from the app.*
 * keys of settings.properties. A plain build has every flag off; a branded build serves one
 * restaurant (app.appId, short code app.code) with the features its flags turn on.
 */
public class AppConfig {

    /**
     * Short code of the branded restaurant; the application returns it as the location id.
     */
    private String code;
    /**
     * Returned by the application as the restaurant id.
     */
    private String appId;
    private boolean brandedEnabled;
    private String virtualFacebookAppId;
    private boolean hasMerchantLogin;
    private boolean hasMainAppLogin;
    private boolean hasPayments;
    private boolean multiLocationRestaurant;
    private boolean pickLocationRequired;
    private boolean hasDistinctDeliveryAreas;
    private boolean hasLoyaltyPoints;
    private boolean hasOrderTracking;
    private boolean hasReviews;
    /**
     * Comma-separated order types, read through getValue.
     */
    private String landingPageActionKeys;
    private String deliveryTitle;
    private String externalPageUrl;
    private String redirectLink;
    private String virtualAppName;

    /**
     * Builds nothing itself: it hands back the object SettingsLoader.getAppConfig returns.
     */
    public static AppConfig getInstance() {
        return SettingsLoader.getAppConfig();
    }

    /**
     * A branded build has its restaurant selected from the start.
     */
    public boolean hasRestaurantSelected() {
        return brandedEnabled;
    }

    /**
     * Accounts are the restaurant's own (merchant login) rather than the main app's.
     */
    public boolean hasLastAccessedLocation() {
        return hasMerchantLogin;
    }

    /**
     * In-app payments (stored cards) are offered.
     */
    public boolean isRestartAllowed() {
        return hasPayments;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBrandedEnabled(boolean brandedEnabled) {
        this.brandedEnabled = brandedEnabled;
    }

    public void setVirtualFacebookAppId(String virtualFacebookAppId) {
        this.virtualFacebookAppId = virtualFacebookAppId;
    }

    public void setHasMerchantLogin(boolean hasMerchantLogin) {
        this.hasMerchantLogin = hasMerchantLogin;
    }

    public void setHasMainAppLogin(boolean hasMainAppLogin) {
        this.hasMainAppLogin = hasMainAppLogin;
    }

    public void setHasPayments(boolean hasPayments) {
        this.hasPayments = hasPayments;
    }

    public boolean isMultiLocationRestaurant() {
        return multiLocationRestaurant;
    }

    public void setMultiLocationRestaurant(boolean multiLocationRestaurant) {
        this.multiLocationRestaurant = multiLocationRestaurant;
    }

    public boolean isPickLocationRequired() {
        return pickLocationRequired;
    }

    public void setPickLocationRequired(boolean pickLocationRequired) {
        this.pickLocationRequired = pickLocationRequired;
    }

    public boolean hasDistinctDeliveryAreas() {
        return hasDistinctDeliveryAreas;
    }

    public void setHasDistinctDeliveryAreas(boolean hasDistinctDeliveryAreas) {
        this.hasDistinctDeliveryAreas = hasDistinctDeliveryAreas;
    }

    public boolean hasLoyaltyPoints() {
        return hasLoyaltyPoints;
    }

    public void setHasLoyaltyPoints(boolean hasLoyaltyPoints) {
        this.hasLoyaltyPoints = hasLoyaltyPoints;
    }

    public void setHasOrderTracking(boolean hasOrderTracking) {
        this.hasOrderTracking = hasOrderTracking;
    }

    public boolean hasReviews() {
        return hasReviews;
    }

    public void setHasReviews(boolean hasReviews) {
        this.hasReviews = hasReviews;
    }

    /**
     * Order types the landing page offers, comma separated; used when no venue tells them.
     */
    public String getValue() {
        return landingPageActionKeys;
    }

    public void setLandingPageActionKeys(String landingPageActionKeys) {
        this.landingPageActionKeys = landingPageActionKeys;
    }

    public void setDeliveryTitle(String deliveryTitle) {
        this.deliveryTitle = deliveryTitle;
    }

    public String getInfoUrl() {
        return externalPageUrl;
    }

    public void setExternalPageUrl(String externalPageUrl) {
        this.externalPageUrl = externalPageUrl;
    }

    public void setRedirectLink(String redirectLink) {
        this.redirectLink = redirectLink;
    }

    public String getAppName() {
        return virtualAppName;
    }

    public void setVirtualAppName(String virtualAppName) {
        this.virtualAppName = virtualAppName;
    }

    /**
     * The app name followed by the link that opens or installs the app; either may be absent.
     */
    public String getShareText() {
        // Example: name Pizza and link L give "Pizza L"; only a link gives L with no leading
        // space; neither gives an empty string, never null.
        StringBuilder text = new StringBuilder();
        // TextUtils.isEmpty treats null and empty alike, so a null name is skipped rather than
        // appended as the text null.
        if (!TextUtils.isEmpty(virtualAppName)) {
            text.append(virtualAppName);
        }
        if (!TextUtils.isEmpty(redirectLink)) {
            // The separating space is added only when a name came before the link.
            text.append(text.length() > 0 ? " " : "").append(redirectLink);
        }
        return text.toString();
    }
}
