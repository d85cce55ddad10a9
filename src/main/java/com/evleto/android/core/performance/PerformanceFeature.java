package com.evleto.android.core.performance;

import android.app.ActivityManager;
import android.content.Context;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.AbstractSignalSource;

/**
 * Works out the device's performance class once, when the signal source starts, and keeps it in an
 * int preference. Later reads return the stored value, and the tier table is consulted only while
 * the preference is still -1.
 */
public class PerformanceFeature extends AbstractSignalSource {
    private static final String TAG = "g";

    /**
     * -1 means the class has not been read or computed yet.
     */
    private int performanceClass = -1;

    public PerformanceFeature(CheckoutScreen session) {
        super(session);
    }

    @Override
    public void onStart() {
        getPerformanceClass();
    }

    @Override
    public void onStop() {

    }

    public int getPerformanceClass() {
        // A stored value is returned as is. Only when the preference is missing (-1) does the
        // device get classified and the result saved, so the work runs once per install unless the
        // preference is cleared.
        performanceClass = CoreManager.getIntPref("performanceClass", -1);
        if (performanceClass == -1) {
            ActivityManager activityManager = (ActivityManager) CoreManager.getInstance().getApplication().getSystemService(
                    Context.ACTIVITY_SERVICE);

            PerformanceTierTable tierTable = PerformanceTierTable.getInstance();
            performanceClass = tierTable.selectPerformanceClass(
                    PerformanceClassifier.class, activityManager);
            CoreManager.putIntPref("performanceClass", performanceClass);
        }

        return performanceClass;
    }
}
