package com.evleto.android.core.presenter;

/**
 * Represents available share channels.
 */
public enum ShareChannel {
    /**
     * ALL stands for every channel at once rather than a single one.
     */
    EMAIL, SMS, BUMP, COPY_LINK, ALL
}
