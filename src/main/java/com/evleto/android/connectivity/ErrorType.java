/*
 * Lists the API error kinds, each with a numeric code grouped in hundreds: 1xx server, 2xx client,
 * 3xx authentication, 4xx parsing and 5xx business errors from the server. fromCode looks a type
 * up by its code and also stores a count on it. Enum constants are singletons, so that count is
 * shared by every user of the constant and is overwritten by the next lookup.
 */
package com.evleto.android.connectivity;

/**
 * Error types enumeration.
 */
public enum ErrorType {

    GENERIC_SERVER_ERROR(100),
    ILLEGAL_RESPONSE_CONTENT_TYPE_ERROR(101), // Wrong mime header on response from the server
    NO_RESPONSE_ENTITY_ERROR(102), // No response from the server
    PROTOCOL_ERROR(103), // Http protocol error
    SERVER_COMMUNICATION_ERROR(104),
    ILLEGAL_RESPONSE_STATUS_ERROR(105), // The http status returned from the server an invalid value
    RESOURCE_NOT_FOUND_ERROR(106),
    RESOURCE_ACCESS_DENIED_ERROR(107),
    GENERIC_CLIENT_ERROR(200),
    OPERATION_CANCELLED_ERROR(201),
    ILLEGAL_CODE_ERROR(202),
    GENERIC_AUTH_ERROR(300),
    AUTHENTICATION_ERROR(301),
    GENERIC_PARSING_ERROR(400),
    JSON_PARSING_ERROR(401),
    SERVER_PARSING(500),
    SERVER_VALIDATION(501),
    SECURITY(502),
    ILLEGAL_DATA(503),
    STALE_DATA(504),
    DATA_NOT_FOUND(505),
    DUPLICATE_DATA(506),
    DATA_INTEGRITY(507),
    ABUSE_ERROR(508),
    THIRD_PARTY_ERROR(509),
    PASSWORD_COMPLEXITY_ERROR(510),
    SERVER_AUTHENTICATION_ERROR(511),
    INVALID_PHONE_NUMBER(512),
    PAYMENT_ERROR(513),
    STOCK_ERROR(514);

    private int code;
    private int count;

    private ErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Searches values() linearly; an unknown code returns GENERIC_SERVER_ERROR without touching
     * its count. The response parser passes the server code plus 500, so server code 13 resolves
     * to PAYMENT_ERROR (513) with a count of 13.
     */
    public static ErrorType fromCode(int code, int count) {
        for (ErrorType type : values()) {
            if (code == type.code) {
                type.setCount(count);
                return type;
            }
        }
        return GENERIC_SERVER_ERROR;
    }
}
