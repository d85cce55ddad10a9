package com.evleto.android.core.performance;

import android.app.ActivityManager;
import android.util.SparseArray;

import com.evleto.android.core.utils.CoreUtils;

/**
 * Scores a device against an ordered table of reference profiles. For each tier and each measure
 * (cores, maximum frequency, memory) it builds a range whose bounds are the midpoints to the
 * neighbouring tiers. The first tier whose range holds the device's value gives that measure's
 * class. The three classes are weighted and rounded up into one performance class.
 */
public class PerformanceClassifier {
	private static final String TAG = "b";

	private ActivityManager activityManager;

	public PerformanceClassifier(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	/**
	 * Tiers are read with get(index), so the keys must be 0 to size-1, ascending in every field.
	 * With the built-in tiers, core ranges are [0,3], [3,4] and [4,max]. A device with 4 cores, a
	 * 1800000 maximum frequency and 1.5e9 bytes of memory gets core class 1, frequency class 1
	 * (range 1200000 to 1928800) and memory class 2 (above 1330503680). That gives ceil(0.1 + 0.6
	 * + 0.6) = 2.
	 */
	public int classify(SparseArray<DeviceProfile> tiers) {
		// Returned unchanged when any of the three measures fell in no tier's range.
		int performanceClass = 1;

		int coreClass = -1;
		int memoryClass = -1;
		int frequencyClass = -1;
		DeviceProfile userProfile = collectProfile();
		long maxValue = Long.MAX_VALUE;
		for (int index = 0; index < tiers.size(); index++) {
			long coresMinBorder = 0;
			long coresMaxBorder = 0;
			long frequencyMinBorder = 0;
			long frequencyMaxBorder = 0;
			long memoryMinBorder = 0;
			long memoryMaxBorder = 0;

			DeviceProfile profile = tiers.get(index);
			// The first tier has a lower bound of 0 and the last has Long.MAX_VALUE as its upper
			// bound, so any non-negative value falls into some tier.
			if (index == 0) {
				coresMinBorder = 0;
				frequencyMinBorder = 0;
				memoryMinBorder = 0;
			} else {
				coresMinBorder = tiers.get(index - 1).getCores() +
						(profile.getCores() -
								tiers.get(index - 1).getCores()) / 2;
				frequencyMinBorder = tiers.get(index - 1).getMaxFrequency() +
						(profile.getMaxFrequency() -
								tiers.get(index - 1).getMaxFrequency()) / 2;
				memoryMinBorder = tiers.get(index - 1).getMemory() +
						(profile.getMemory() - tiers.get(index - 1).getMemory()) / 2;
			}
			if (index == tiers.size() - 1) {
				coresMaxBorder = maxValue;
				frequencyMaxBorder = maxValue;
				memoryMaxBorder = maxValue;
			} else {
				coresMaxBorder = profile.getCores() + (tiers.get(index + 1).getCores() -
						profile.getCores()) / 2;
				frequencyMaxBorder = profile.getMaxFrequency() +
						(tiers.get(index + 1).getMaxFrequency() -
								profile.getMaxFrequency()) / 2;
				memoryMaxBorder = profile.getMemory() + (tiers.get(index + 1).getMemory() -
						profile.getMemory()) / 2;
			}

			// Adjacent ranges share their midpoint, and checking coreClass == -1 keeps the first,
			// lower tier for a value exactly on that border.
			if (coreClass == -1 && (userProfile.getCores() >= coresMinBorder) &&
					(userProfile.getCores() <= coresMaxBorder)) {
				coreClass = index;
			}

			if (frequencyClass == -1 && (userProfile.getMaxFrequency() >= frequencyMinBorder) &&
					(userProfile.getMaxFrequency() <= frequencyMaxBorder)) {
				frequencyClass = index;
			}

			if (memoryClass == -1 && (userProfile.getMemory() >= memoryMinBorder) &&
					(userProfile.getMemory() <= memoryMaxBorder)) {
				memoryClass = index;
			}
		}

		if (coreClass != -1 && frequencyClass != -1 && memoryClass != -1) {
			// The weights add up to 1.0, so frequency dominates the result: with 0.60 weight, one
			// frequency step moves the score more than memory (0.30) and cores (0.10) together.
			performanceClass = (int) Math.ceil(coreClass * 0.10 +
					frequencyClass * 0.60 + memoryClass * 0.30);
		}

		CoreUtils.logDebug(TAG, userProfile.toString());
		CoreUtils.logDebug(TAG, "\nperformanceClass: " + performanceClass +
				"\ncoreClass: " + coreClass +
				"\nmemoryClass: " + memoryClass +
				"\nfrequencyClass: " + frequencyClass + "\n");

		return performanceClass;
	}

	/**
	 * Measures the current device. Cores and frequencies come from CpuInfo and memory from
	 * MemoryReader, using this classifier's ActivityManager.
	 */
	private DeviceProfile collectProfile() {
		DeviceProfile profile = new DeviceProfile();

		profile.setCores(CpuInfo.getInstance().getCores());
		profile.setMinFrequency(CpuInfo.getInstance().getMinFrequency());
		profile.setMaxFrequency(CpuInfo.getInstance().getMaxFrequency());

		MemoryReader memoryReader = MemoryReader.forManager(activityManager);
		profile.setMemory(memoryReader.getTotalMemory());

		return profile;
	}
}
