/*
 * Acts as a Tag Manager variable provider that returns the name of the session's primary-order
 * restaurant. It is also a tag provider whose execute only logs its parameters when debug logs are
 * enabled.
 */
package com.evleto.android.core.utils.analytics.gtm;

import android.support.annotation.Keep;
import android.util.Log;

import com.google.android.gms.tagmanager.CustomTagProvider;
import com.google.android.gms.tagmanager.CustomVariableProvider;
import com.evleto.android.core.CoreManager;

import java.util.Map;

@Keep
public class SessionPropertiesProvider implements CustomTagProvider, CustomVariableProvider {
    private static final String TAG = "SessionProperties";

    @Override
    public String getValue(Map<String, Object> stringObjectMap) {
        // Ignores the map, and requires the session to hold a primary order.
        return CoreManager.getInstance().getSession().getPrimaryOrder().getName();
    }

    @Override
    public void execute(Map<String, Object> stringObjectMap) {

        if (CoreManager.isDebugLogsEnabled()) {
            Log.e(TAG, stringObjectMap.toString());
        }
    }
}
