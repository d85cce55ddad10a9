// Stand-in for the AdWords conversion-tracking SDK (an ads service, not on Maven Central). Reports
// are kept in memory instead of being sent.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdWordsConversionReporter {

    private static final List<String[]> reports = Collections.synchronizedList(new ArrayList<String[]>());

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        reports.add(new String[] { conversionId, label, value, String.valueOf(isRepeatable) });
    }
}
