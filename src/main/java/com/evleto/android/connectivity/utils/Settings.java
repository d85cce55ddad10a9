/*
 * Typed read access over a Properties object, in which blank values count as missing so that the
 * typed getters fall back to their defaults, plus named accessors for a few app keys. A null
 * Properties passed in is replaced by an empty one, so the field is never null.
 */
package com.evleto.android.connectivity.utils;

import java.util.Properties;

public class Settings {
    private Properties properties;

    public Settings(Properties properties) {
        if (properties != null) {
            this.properties = properties;
        } else {
            this.properties = new Properties();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getNonBlankProperty(key);

        // parseBoolean gives true only for "true" in any case. Any other non-blank text, such as
        // "yes", gives false instead of the default.
        return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        String value = getNonBlankProperty(key);

        // Non-numeric text throws NumberFormatException. The value is not trimmed, so " 5" also
        // throws.
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    public String getString(String key) {
        String value = getNonBlankProperty(key);

        return GeneralUtils.nullToEmpty(value);
    }

    public String getNonBlankProperty(String key) {
        String value = properties.getProperty(key);

        // The original untrimmed value is returned. Only null or all-whitespace values, such as "
        // ", map to null.
        return (value != null && value.trim().length() > 0) ? value : null;
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void setAppVersion(String appVersion) {
        properties.setProperty("appVersion", appVersion);
    }

    /**
     * Unlike the typed getters, these return the raw property, so a blank stored value comes back
     * blank and a missing one comes back as null.
     */
    public String getAppVersion() {
        return properties.getProperty("appVersion");
    }

    public void setAppLanguage(String appLanguage) {
        properties.setProperty("appLanguage", appLanguage);
    }

    public String getAppLanguage() {
        return properties.getProperty("appLanguage");
    }

    public String getAppType() {
        return properties.getProperty("app.type");
    }

    /**
     * Unlike the other named getters, this one goes through getNonBlankProperty, so a blank URL
     * comes back as null.
     */
    public String getNutritionalInfoUrl() {
        return getNonBlankProperty("app.nutritional_info.url");
    }
}
