package com.evleto.android.core.performance;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.os.Build;

/**
 * Reports total device memory through one shared instance whose ActivityManager is replaced on
 * each forManager call. Below API 16 it reads /proc/meminfo through ProcMemInfo; otherwise it asks
 * the ActivityManager.
 */
public class MemoryReader {
	private static MemoryReader INSTANCE = new MemoryReader();

	private ActivityManager activityManager;

	private MemoryReader() {
	}

	/**
	 * Sets the manager on the shared instance and returns it, so the last caller's manager is the
	 * one used.
	 */
	public static MemoryReader forManager(ActivityManager manager) {
		INSTANCE.setActivityManager(manager);
		return INSTANCE;
	}

	public void setActivityManager(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	@SuppressLint("NewApi")
	public long getTotalMemory() {

		/**
		 * Android API Level < 16 can get totalMem from /proc/meminfo
		 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return ProcMemInfo.getInstance().getTotalMemory();
		}

		// On API 16 and later this path needs a manager set by forManager or setActivityManager;
		// totalMem is reported in bytes.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		return (mi.totalMem);
	}
}
