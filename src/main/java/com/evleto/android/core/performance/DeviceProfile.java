package com.evleto.android.core.performance;

/**
 * Holds a device's core count, memory and CPU frequency bounds, both for the measured device and
 * for each reference tier in the classifier. The minimum frequency is stored and printed but has
 * no getter, so classification reads only cores, maximum frequency and memory.
 */
public class DeviceProfile {

	private int cores;
	private long memory;
	private int minFrequency;
	private int maxFrequency;

	public int getCores() {
		return cores;
	}

	public void setCores(int cores) {
		this.cores = cores;
	}

	public long getMemory() {
		return memory;
	}

	public void setMemory(long memory) {
		this.memory = memory;
	}

	public void setMinFrequency(int minFrequency) {
		this.minFrequency = minFrequency;
	}

	public int getMaxFrequency() {
		return maxFrequency;
	}

	public void setMaxFrequency(int maxFrequency) {
		this.maxFrequency = maxFrequency;
	}

	@Override
	public String toString() {
		// Puts each field on its own line, which is how PerformanceClassifier logs the measured
		// profile.
		return "cores: " + cores + "\nminFrequency: " + minFrequency +
				"\nmaxFrequency: " + maxFrequency + "\nmemory: " + memory;
	}


}
