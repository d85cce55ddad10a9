/*
 * Loads settings.properties from the application's assets once, wraps it in a Settings object kept
 * in a static field, and answers app configuration questions from it. The instance methods read
 * single keys through getSettings. getAppConfig copies a fixed set of keys into an AppConfig that
 * is built on first use and then reused. Neither cache is ever reset, so every later call sees the
 * values read the first time.
 */
package com.evleto.android.core.utils;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.AppConfig;
import com.evleto.android.core.CoreManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Class for retrieving the settings specified for this application.
 *
 */
public class SettingsLoader {
    private static Settings settings;
    private static AppConfig appConfig;
    /**
     * Class.toString prefixes the class name with "class ", and that whole string is the log tag.
     */
    private static final String logTag = SettingsLoader.class.toString();
    private static SettingsLoader instance;

    private SettingsLoader() {}

    /**
     * Created on first use; the instance holds no state of its own, since settings and config are
     * static.
     */
    public static SettingsLoader getInstance() {
        if (instance == null) {
            instance = new SettingsLoader();
        }
        return instance;
    }

    public String getAppId() {
        return getSettings().getString("app.appId");
    }

    public boolean hasAppId() {
        // A missing app id and an empty one both count as absent.
        return !TextUtils.isEmpty(getAppId());
    }

    public String getVirtualAppId() {
        return getSettings().getString("app.virtual_facebook_app_id");
    }

    /**
     * The virtual app's name (app.virtual_appName), else the app code (app.code).
     */
    public String getAppName() {
        String name = getSettings().getString("app.virtual_appName");
        // TextUtils.isEmpty treats null and empty alike, so a missing or blank virtual name falls
        // back to app.code.
        return !TextUtils.isEmpty(name) ? name : getSettings().getString("app.code");
    }

    //
    // Public methods
    //

    public static Settings getSettings() {
        // The first call reads the asset. The result is cached even when it is empty after a read
        // failure, so the file is not tried again.
        if (settings == null) {
            Properties properties = loadSettingsProperties();
            settings = new Settings(properties);
        }

        return settings;
    }

    private static Properties loadSettingsProperties() {
        AssetManager am = CoreManager.getInstance().getApplication().getAssets();
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            // Opens the asset by name through the application's AssetManager, so CoreManager must
            // already hold the application.
            inputStream = am.open("settings.properties");
            properties = new Properties();
            properties.load(inputStream);
        } catch (IOException e) {
            CoreUtils.logDebug(logTag, "Cannot read settings from specified resource [settings.properties] :" + e.getMessage());
        } finally {
            // Closing in finally runs on success and failure alike; a failed close is logged and
            // does not change the result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                CoreUtils.logDebug(logTag, "Cannot close stream opened for loading settings! " + e.getMessage());
            }
        }
        return properties;
    }

    public static AppConfig getAppConfig() {
        // Settings are loaded before the null check, so the first getAppConfig call also triggers
        // the asset read.
        Settings s = getSettings();

        if (appConfig == null) {
            appConfig = new AppConfig();

            appConfig.setCode(s.getString("app.code"));
            appConfig.setAppId(s.getString("app.appId"));
            // Boolean keys default to false when absent; string values are taken as Settings
            // returns them.
            appConfig.setBrandedEnabled(s.getBoolean("app.branded_enabled", false));
            appConfig.setVirtualFacebookAppId(s.getString("app.virtual_facebook_app_id"));
            appConfig.setHasMerchantLogin(s.getBoolean("app.has_merchant_login", false));
            appConfig.setHasMainAppLogin(s.getBoolean("app.has_lormeVo_login", false));
            appConfig.setHasPayments(s.getBoolean("app.has_payments", false));
            appConfig.setMultiLocationRestaurant(s.getBoolean("app.multi_location_restaurant", false));
            appConfig.setPickLocationRequired(s.getBoolean("app.pick_location_required", false));
            appConfig.setHasDistinctDeliveryAreas(s.getBoolean("app.has_distinct_delivery_areas", false));
            appConfig.setHasLoyaltyPoints(s.getBoolean("app.has_loyalty_points", false));
            appConfig.setHasOrderTracking(s.getBoolean("app.has_order_tracking", false));
            appConfig.setHasReviews(s.getBoolean("app.has_reviews", false));
            appConfig.setLandingPageActionKeys(s.getString("app.landing_page_action_keys"));
            appConfig.setDeliveryTitle(s.getString("app.delivery.title"));
            appConfig.setExternalPageUrl(s.getString("app.externalPage.url"));
            appConfig.setRedirectLink(s.getString("app.redirect.link"));
            appConfig.setVirtualAppName(s.getString("app.virtual_appName"));
        }

        return appConfig;
    }
}
