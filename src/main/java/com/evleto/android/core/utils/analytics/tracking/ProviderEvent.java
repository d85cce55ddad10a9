/*
 * Lists seventeen provider events, each paired with a fixed token string stored in token and
 * passed to AnalyticsTracker.trackProviderEvent or trackProviderEventWithValue. Tokens must be
 * kept exactly as written.
 */
package com.evleto.android.core.utils.analytics.tracking;

/**
 * ProviderEvent - event tokens
 */

public enum ProviderEvent {
    LAUNCH("fjefza"),
    VIEW_VENDOR_LIST("pfuc5n"),
    SEARCH("ryzdh2"),
    SIGN_UP("7ardhc"),
    SIGN_UP_SOCIAL("6z6r43"),
    LOGIN("3m52kk"),
    LOGIN_SOCIAL("ksmr6r"),
    VIEW_VENDOR("e1ud4u"),
    ADD_TO_CART("olzfxz"),
    PROCEED_TO_CHECKOUT("26z3w2"),
    VOUCHER_REJECTED("bprd9c"),
    REAL_ACQUISITION("5sijqv"),
    ORDER("logdz3"),
    ORDER_WITH_VOUCHER("ahqkch"),
    ORDER_PICKUP("2oxocw"),
    REAL_ACQUISITION_PICKUP("5zzz73"),
    RATE_ORDER("ptz8yr");

    private String token;

    ProviderEvent(String token) {
        this.token = token;
    }
}
