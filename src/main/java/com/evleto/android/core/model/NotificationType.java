/*
 * Notification channels, each with a fixed integer code: NA 0, PUSH 1, EMAIL 2.
 */
package com.evleto.android.core.model;

public enum NotificationType {

    NA(0), PUSH(1), EMAIL(2);

    public int getCode() {
        return code;
    }

    private int code;

    private NotificationType(int code) {
        this.code = code;
    }
}
