/*
 * Gives the app one process-wide access point to its state. onCreate stores the Application and
 * initializes the widget library with it. Every AppStateProvider method here is then forwarded to
 * that Application, which must itself implement AppStateProvider. The static preference helpers
 * read and write one private SharedPreferences file through the same stored Application, so they
 * also need onCreate to have run first. The static debugLogsEnabled flag is set by setDebugMode
 * and makes the hidden_settings preference read as true.
 */
package com.evleto.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.evleto.android.core.payment.CheckoutScreen;
import com.lormevo.android.widgets.Widgets;

public class CoreManager implements AppStateProvider {

    /**
     * Created on the first getInstance call and never reset, so every caller shares the same
     * stored Application and delegate.
     */
    private static CoreManager instance;

    /**
     * Set only by onCreate. It stays null until then, which is what isInitialized reports and what
     * getApplication rejects.
     */
    private Application application;
    
    /**
     * Written by setDebugMode and read without needing the instance. While it is true,
     * getBooleanPref answers true for "hidden_settings" whatever is stored.
     */
    public static boolean debugLogsEnabled;

    private CoreManager() {
    	// This class is a singleton.
    }
    
    public static CoreManager getInstance() {
        if (instance == null) {
            instance = new CoreManager();
        }
        return instance;
    }
    
    /**
     * Throws instead of returning null, so the preference helpers fail with a clear message when
     * they are used before onCreate.
     */
    public Application getApplication() {
    	if (application == null) {
    		throw new IllegalStateException("Application not initialized yet.");
    	}
    	return application;
    }
    
    public boolean isInitialized() {
    	return application != null;
    }

    /**
     * Stores the application that backs this manager and hands it to the widget library.
     * @param application The application.
     */
    public void onCreate(Application application) {
    	this.application = application;
    	Widgets.Companion.getWidgets().initialize(application);
    }
    
    public void onTerminate() {
    	
    }
    
    /**
     * Precondition: onCreate has stored an Application that implements AppStateProvider. If it
     * does not, the first forwarded call throws ClassCastException. Before onCreate the cast
     * yields null, and the forwarded call throws NullPointerException.
     */
    private AppStateProvider getDelegate() {
    	return (AppStateProvider) application;
    }
    
	/**
	 * Calls getSharedPreferences on each use rather than keeping a reference. Because it goes
	 * through getApplication, it throws IllegalStateException before onCreate.
	 */
	public static SharedPreferences getPreferences() {   
		return getInstance().getApplication().getSharedPreferences("evleto_preferences", Context.MODE_PRIVATE); 
	}
	
	/**
	 * Each writer opens its own editor and uses commit, which writes synchronously, so the value
	 * is on disk when the method returns.
	 */
	public static void putStringPref(String key, String value) {
		SharedPreferences.Editor editor = getPreferences().edit();	
		editor.putString(key, value);
		editor.commit();
	}

	public static void putBooleanPref(String key, boolean value) {
		SharedPreferences.Editor editor = getPreferences().edit();	
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void putIntPref(String key, int value) {
		SharedPreferences.Editor editor = getPreferences().edit();	
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void removePref(String key) {
		SharedPreferences.Editor editor = getPreferences().edit();	
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Returns null when the key has never been stored or has been removed.
	 */
	public static String getStringPref(String key) {
		return getPreferences().getString(key, null);
	}
	
	public static boolean getBooleanPref(String key, boolean defaultValue) {
		// Example: with debugLogsEnabled true, getBooleanPref("hidden_settings", false) returns
		// true without touching the file. Any other key, or the flag being false, returns the
		// stored value or defaultValue.
		return (debugLogsEnabled && key.equals("hidden_settings")) ?
			true : getPreferences().getBoolean(key, defaultValue);
	}
	
	public static int getIntPref(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	@Override
	public void setDebugMode(boolean enabled) {
		// The delegate is updated before the static flag, so if the delegate throws,
		// debugLogsEnabled keeps its old value.
		getDelegate().setDebugMode(enabled);
		debugLogsEnabled = enabled;
	}

	@Override
	public void setFirstRun(boolean firstRun) {
		getDelegate().setFirstRun(firstRun);
	}
	
	@Override
	public void attachActivity(Activity activity) {
		getDelegate().attachActivity(activity);
	}

	@Override
	public Activity getCurrentActivity() {
		return getDelegate().getCurrentActivity();
	}

	@Override
	public CheckoutScreen getSession() {
		return getDelegate().getSession();
	}

	@Override
	public boolean hasRestaurantSelected() {
		return getDelegate().hasRestaurantSelected();
	}
	
	@Override
	public boolean isRestartRequested() {
		return getDelegate().isRestartRequested();
	}

	@Override
	public String getLocationId() {
		return getDelegate().getLocationId();
	}
	
	@Override
	public String getRestaurantId() {
		return getDelegate().getRestaurantId();
	}

	@Override
	public boolean hasLastAccessedLocation() {
		return getDelegate().hasLastAccessedLocation();
	}
	
	@Override
	public boolean isRestartAllowed() {
		return getDelegate().isRestartAllowed();
	}

	@Override
	public boolean isLoggedIn() {
		return getDelegate().isLoggedIn();
	}
	
	@Override
	public boolean hasPushToken() {
		return getDelegate().hasPushToken();
	}
	
	@Override
	public boolean isFirstLaunch() {
		return getDelegate().isFirstLaunch();
	}

	@Override
	public boolean isDeviceRegistered() {
		return getDelegate().isDeviceRegistered();
	}

	@Override
	public boolean isGuestMode() {
		return getDelegate().isGuestMode();
	}

	@Override
	public boolean isNetworkAvailable() {
		return getDelegate().isNetworkAvailable();
	}

	@Override
	public AnalyticsTracker getAnalytics() {
		return getDelegate().getAnalytics();
	}

	@Override
	public void startSession() {
		getDelegate().startSession();
	}

	@Override
	public void stopSession() {
		getDelegate().stopSession();
	}

	@Override
	public void refreshSession() {
		getDelegate().refreshSession();
	}

	@Override
	public void registerActivity(Activity activity) {
		getDelegate().registerActivity(activity);
	}

	@Override
	public void onResumeActivity(Activity activity) {
		getDelegate().onResumeActivity(activity);
	}

	@Override
	public void updateIntent(Activity activity) {
		getDelegate().updateIntent(activity);
	}
	
	@Override
	public void unregisterActivity(Activity activity) {
		getDelegate().unregisterActivity(activity);
	}
	
	@Override
	public boolean isDebugBuild() {
		return getDelegate().isDebugBuild();
    }

	@Override
	public void setAnalyticsEnabled(boolean enabled) {
		getDelegate().setAnalyticsEnabled(enabled);
	}
	
	@Override
	public void setLastActivity(Class activity) {
		getDelegate().setLastActivity(activity);
	}
	
	@Override
	public Intent createRestartIntent(Activity activity) {
		return getDelegate().createRestartIntent(activity);
	}
	
	@Override
	public boolean isShuttingDown() {
		return getDelegate().isShuttingDown();
	}

	/**
	 * Reads the same static flag that setDebugMode writes and works even before initialization.
	 */
	public static boolean isDebugLogsEnabled() {
		return debugLogsEnabled;
	}
}
