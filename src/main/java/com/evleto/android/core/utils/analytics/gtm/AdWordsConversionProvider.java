/*
 * Passes a Tag Manager custom tag call on to the AdWords conversion reporter, using the conversion
 * id, label and value from the tag's parameter map. It logs the raw map first when debug logs are
 * enabled.
 */
package com.evleto.android.core.utils.analytics.gtm;

import android.support.annotation.Keep;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.tagmanager.CustomTagProvider;
import com.evleto.android.core.CoreManager;

import java.util.Map;

@Keep
public class AdWordsConversionProvider implements CustomTagProvider {
    private static final String TAG = "AdWordsConv";

    @Override
    public void execute(Map<String, Object> parameters) {
        if (CoreManager.isDebugLogsEnabled()) {
            Log.e(TAG, parameters.toString());
        }

        // Double quotes are stripped from the id and label but not from the value. A missing key
        // becomes the text "null" through String.valueOf. The trailing true is the reporter's
        // repeatable flag.
        AdWordsConversionReporter.reportWithConversionId(
                CoreManager.getInstance().getApplication(),
                String.valueOf(parameters.get("conversion_id")).replace("\"", ""),
                String.valueOf(parameters.get("conversion_label")).replace("\"", ""),
                String.valueOf(parameters.get("value")),
                true);
    }
}
