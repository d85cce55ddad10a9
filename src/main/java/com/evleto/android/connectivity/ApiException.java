/*
 * Carries a failure from the API layer: an ErrorType, an optional numeric code, a readable detail,
 * an optional cause, per-field issues, an analytics Bundle, a redirect id and a retryable flag.
 * Every constructor chains down to the three-argument one, which records the creation time in
 * milliseconds. The richer constructors then fill in the code or the issues afterwards. getMessage
 * and getErrorMessage both return getDetail, which falls back to a message chosen from the error
 * type's numeric range when no detail was given.
 */
package com.evleto.android.connectivity;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class ApiException extends Exception {

    private ErrorType errorType;
    private String detail;
    private Throwable cause;
    private long timestamp;
    private List<Map<String, String>> issues;
    private Bundle analytics;
    private String redirectId;
    private boolean retryable;

    /**
     * Stays 0 unless a constructor taking an int code sets it; BaseResponseParser passes the CST
     * value of an error here.
     */
    private int code;

    public ApiException(List<Map<String, String>> issues, ErrorType errorType, int code, String detail) {
        this(errorType, code, detail);
        this.issues = issues;
    }

    public ApiException(ErrorType errorType, int code, String detail) {
        this(errorType, detail);
        this.code = code;
    }

    public ApiException(List<Map<String, String>> issues, ErrorType errorType, String detail) {
        this(errorType, detail, null);
        this.issues = issues;
    }

    public ApiException(ErrorType errorType, String detail) {
        this(errorType, detail, null);
    }

    /**
     * The cause is kept in its own field rather than handed to Exception, so callers read it
     * through getThrowable.
     */
    public ApiException(ErrorType errorType, String detail, Throwable cause) {
        this.errorType = errorType;
        this.detail = detail;
        this.cause = cause;
        this.timestamp = System.currentTimeMillis();
    }

    public ApiException(ErrorType errorType) {
        this(errorType, null, null);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * The fallback reads errorType, so an instance with neither a detail nor a type throws
     * NullPointerException here.
     */
    public String getDetail() {
        return detail != null ? detail : defaultMessage();
    }

    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Returns this so it can be chained straight after construction, as in new
     * ApiException(type).setRetryable(true).
     */
    public ApiException setRetryable(boolean retryable) {
        this.retryable = retryable;
        return this;
    }

    @Override
    public String getMessage() {
        return getDetail();
    }

    public String getErrorMessage() {
        return getDetail();
    }

    public int getCode() {
        return code;
    }

    /**
     * Buckets the type's code by range: below 200 is server, 200 to 299 client, 300 to 399
     * authentication, 400 to 499 parsing, and 500 and up business. For example
     * RESOURCE_NOT_FOUND_ERROR (106) gives the server message and PAYMENT_ERROR (513) gives the
     * business one.
     */
    private String defaultMessage() {
        if (errorType.getCode() < ErrorType.GENERIC_CLIENT_ERROR.getCode()) {
            return "Generic Server error!";
        }
        if (errorType.getCode() >= ErrorType.GENERIC_CLIENT_ERROR.getCode()
                && errorType.getCode() < ErrorType.GENERIC_AUTH_ERROR.getCode()) {
            return "Client error!";
        }
        if (errorType.getCode() >= ErrorType.GENERIC_AUTH_ERROR.getCode()
                && errorType.getCode() < ErrorType.GENERIC_PARSING_ERROR.getCode()) {
            return "Authentication error!";
        }
        if (errorType.getCode() >= ErrorType.GENERIC_PARSING_ERROR.getCode()
                && errorType.getCode() < ErrorType.SERVER_PARSING.getCode()) {
            return "Parsing error!";
        }
        if (errorType.getCode() >= ErrorType.SERVER_PARSING.getCode()) {
            return "Business application error!";
        }
        return "Unknown error!";
    }

    public Throwable getThrowable() {
        return this.cause;
    }

    public List<Map<String, String>> getIssues() {
        return this.issues;
    }

    public Bundle getAnalytics() {
        return this.analytics;
    }

    public void setAnalytics(Bundle analytics) {
        this.analytics = analytics;
    }

    public String getRedirectId() {
        return this.redirectId;
    }

    public void setRedirectId(String redirectId) {
        this.redirectId = redirectId;
    }
}
