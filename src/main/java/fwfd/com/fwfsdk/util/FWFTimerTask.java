/*
 * Refreshes subscribed features on a fixed schedule through a single shared instance. startTimer
 * runs one tick at once and then one every TIMER_INTERVAL. While the active flag is set, each tick
 * records its time and requests variations for invalid subscribed features. restartTimer uses that
 * recorded time to decide whether to start a fresh Timer, and stopTimer cancels the current one.
 */
package fwfd.com.fwfsdk.util;

import android.content.Context;
import android.os.SystemClock;

import fwfd.com.fwfsdk.manager.FWFFeatureManager;
import fwfd.com.fwfsdk.model.db.FWFDbHelper;
import fwfd.com.fwfsdk.model.db.FWFFeature;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FWFTimerTask {
    /**
     * Tick period in milliseconds: 60 × 15 × 1000 = 900000, i.e. 15 minutes.
     */
    public static final int TIMER_INTERVAL = 60*15*1000;

    private Context context;
    private static FWFTimerTask _instance = null;

    private Timer timer = new Timer();
    private long startTime = 0;
    private boolean isActive = true;
    private boolean isStopped = false;

    private FWFTimerTask(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create one instance; the context from the first
     * call is kept, and later contexts are ignored.
     */
    public static synchronized FWFTimerTask getInstance(Context context) {
        if (_instance == null) {
            _instance = new FWFTimerTask(context);
        }

        return _instance;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public long getStartTime() {
        return startTime;
    }

    public void startTimer() {
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if (isActive) {
                    // Only ticks that actually refresh update startTime, so inactive periods count
                    // toward the overdue check in restartTimer.
                    startTime = SystemClock.elapsedRealtime();
                    updateFeatures();
                }
            }
        }, 0, TIMER_INTERVAL);
    }

    private void updateFeatures() {
        FWFDbHelper dbHelper = FWFDbHelper.getInstance(context);
        ArrayList<FWFFeature> subscribedFeatures = dbHelper.getSubscribedFeatures();

        for (int i = 0; i < subscribedFeatures.size(); i++) {
            FWFFeature feature = subscribedFeatures.get(i);
            if (!feature.isValid()) {
                FWFFeatureManager.getVariationFromApi(context, feature.getKey(), feature.getSubscribe(), feature.getAccessToken(), null, null);
            }
        }
        FWFLogger.logInfo("Update feature variation job running");
    }

    /**
     * A cancelled Timer cannot schedule again, so restartTimer must replace it; isStopped records
     * that this has happened.
     */
    public void stopTimer() {
        timer.cancel();
        isStopped = true;
    }

    private int getElapsedTime() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        return Math.round(elapsedRealtime - startTime);
    }

    public void restartTimer() {
        // Reschedules when the timer was stopped or a tick is overdue, e.g. after 20 minutes in the
        // background, giving an immediate refresh; otherwise the existing schedule is kept.
        if (isStopped || getElapsedTime() >= TIMER_INTERVAL) {
            timer.cancel();
            timer = new Timer();
            isStopped = false;
            startTimer();
        }
    }
}
