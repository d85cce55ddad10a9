/*
 * Immutable outcome of a check: a success flag and a message, both fixed by the constructor, with
 * no setters.
 */
package com.evleto.android.core.data;

public class ValidationResult {

    private boolean success;
    private String message;

    public ValidationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
