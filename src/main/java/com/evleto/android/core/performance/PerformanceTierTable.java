package com.evleto.android.core.performance;

import android.app.ActivityManager;
import android.util.SparseArray;

/**
 * Lazily created singleton that holds the reference tiers and runs the classifier over them. The
 * tiers are filled on first use in ascending order, which the classifier's midpoint ranges need.
 */
public class PerformanceTierTable {
	private static PerformanceTierTable instance;

	private SparseArray<DeviceProfile> tiers;

	private PerformanceTierTable() {
		tiers = new SparseArray<DeviceProfile>();
	}

	public static PerformanceTierTable getInstance() {
		if (instance == null) {
			instance = new PerformanceTierTable();
		}
		return instance;
	}

	/**
	 * Both branches build a PerformanceClassifier with the given manager, so every classifier
	 * argument gives the same result.
	 */
	public int selectPerformanceClass(Class classifier, ActivityManager activityManager) {
		if (classifier.equals(PerformanceClassifier.class)) {
			return new PerformanceClassifier(activityManager).classify(getTiers());
		}
		return new PerformanceClassifier(activityManager).classify(getTiers());
	}

	private SparseArray<DeviceProfile> getTiers() {
		// Filled only while the table is empty, so repeated calls reuse the same three profiles.
		// Keys 0, 1 and 2 match the positions that the classifier looks up by index.
		if (tiers.size() == 0) {
			DeviceProfile profile = new DeviceProfile();
			profile.setCores(2);
			profile.setMinFrequency(1000000);
			profile.setMaxFrequency(1000000);
			// Memory values are compared with MemoryReader's totals, which are in bytes.
			profile.setMemory(843153408L);
			tiers.append(0, profile);

			profile = new DeviceProfile();
			profile.setCores(4);
			profile.setMinFrequency(1400000);
			profile.setMaxFrequency(1400000);
			profile.setMemory(871288832L);
			tiers.append(1, profile);

			profile = new DeviceProfile();
			profile.setCores(4);
			profile.setMinFrequency(2457600);
			profile.setMaxFrequency(2457600);
			profile.setMemory(1789718528L);
			tiers.append(2, profile);
		}
		return tiers;
	}
}
