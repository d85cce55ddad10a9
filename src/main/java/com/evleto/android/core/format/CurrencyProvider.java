/*
 * Singleton that names and returns the currency of the session's primary order. It falls back to
 * "lei" when there is no order or the order has no currency.
 */
package com.evleto.android.core.format;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.Named;
import com.evleto.android.core.model.Restaurant;

public class CurrencyProvider implements Named {

    private static CurrencyProvider INSTANCE = new CurrencyProvider();

    private CurrencyProvider() {
    }

    public static CurrencyProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        Restaurant order = CoreManager.getInstance().getSession().getPrimaryOrder();
        return (order == null || order.getCurrency() == null) ? "lei" : order.getCurrency().getShortName();
    }

    public Currency getCurrency() {
        Restaurant order = CoreManager.getInstance().getSession().getPrimaryOrder();
        // The fallback builds a new Currency on every call, so callers get no shared instance in
        // that case.
        return (order == null || order.getCurrency() == null) ? new Currency("lei") : order.getCurrency();
    }
}
