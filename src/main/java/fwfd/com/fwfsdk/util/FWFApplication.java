/*
 * Tracks whether any of the app's activities are in the foreground and passes that to the shared
 * FWFTimerTask, which refreshes subscribed features on a schedule. onCreate registers this
 * instance for activity callbacks, stores it as the shared instance and starts the timer. Activity
 * start and stop callbacks then switch the timer's active flag and restart it when the app returns
 * to the foreground. Every method that touches fwfTimerTask relies on onCreate having set it
 * first.
 */
package fwfd.com.fwfsdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class FWFApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private FWFTimerTask fwfTimerTask;
    private static FWFApplication _instance = null;

    /**
     * Count of activities that have started but not yet stopped; 0 means no activity is visible.
     */
    private int activityReferences = 0;
    /**
     * Comes from the last stopped activity, so a rotation neither deactivates nor restarts the
     * timer: the stop has changing=true, then the new activity's start sees count 1 with the flag
     * still true.
     */
    private boolean isActivityChangingConfigurations = false;

    public static FWFApplication getInstance() {
        if (_instance == null) {
            _instance = new FWFApplication();
        }
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(this);

        // onCreate runs on the system-built instance, so store this one as the shared instance.
        _instance = this;
        fwfTimerTask = FWFTimerTask.getInstance(this.getApplicationContext());
        fwfTimerTask.startTimer();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        fwfTimerTask.stopTimer();
    }

    public void setIsActive(boolean active) {
        fwfTimerTask.setActive(active);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        ++activityReferences;
        if (activityReferences == 1 && !isActivityChangingConfigurations) {
            fwfTimerTask.setActive(true);
            fwfTimerTask.restartTimer();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        --activityReferences;
        if (activityReferences == 0 && !isActivityChangingConfigurations) {
            fwfTimerTask.setActive(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    public void updateFeaturesTimer(boolean active) {
        fwfTimerTask.setActive(active);
        if (active) {
            fwfTimerTask.restartTimer();
        }
    }
}
