/*
 * Reads the core count and the lowest and highest core frequencies from sysfs on first request,
 * then caches them in the singleton's fields. -2 marks "not read yet" and -1 marks "unreadable".
 * The frequency getters go through getCores, which bounds the per-core loop, so a core count of -1
 * reads no files and gives -1.
 */
package com.evleto.android.core.performance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.regex.Pattern;

/**
 * Lazily reads the CPU figures from /sys/devices/system/cpu and caches them: the number of cores
 * and the lowest and highest core frequency in kHz. A value that cannot be read is -1. The
 * singleton is not synchronized.
 */
public class CpuInfo {
	private static final String CPU_DIR = "/sys/devices/system/cpu";

	private static CpuInfo instance;

	/**
	 * -2 means not yet read. A failed read caches -1, which differs from -2, so a failure is never
	 * retried.
	 */
	private int cores = -2;
	private int minFrequency = -2;
	private int maxFrequency = -2;

	private CpuInfo() {
	}

	public static CpuInfo getInstance() {
		if (instance == null) {
			instance = new CpuInfo();
		}
		return instance;
	}

	/**
	 * Counts the cpu0, cpu1... directories.
	 */
	public int getCores() {
		if (cores == -2) {
			final Pattern cpuName = Pattern.compile("cpu[0-9]+");
			File[] cpus = new File(CPU_DIR).listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return cpuName.matcher(file.getName()).matches();
				}
			});
			// An unlistable or empty directory caches -1, not 0.
			cores = cpus != null && cpus.length > 0 ? cpus.length : -1;
		}
		return cores;
	}

	/**
	 * The lowest cpuinfo_min_freq of all cores.
	 */
	public int getMinFrequency() {
		if (minFrequency == -2) {
			minFrequency = readFrequency("cpuinfo_min_freq", false);
		}
		return minFrequency;
	}

	/**
	 * The highest cpuinfo_max_freq of all cores.
	 */
	public int getMaxFrequency() {
		if (maxFrequency == -2) {
			maxFrequency = readFrequency("cpuinfo_max_freq", true);
		}
		return maxFrequency;
	}

	private int readFrequency(String name, boolean highest) {
		int result = -1;
		// Cores are taken as numbered cpu0 to cpuN-1. getCores is cached, so calling it on each
		// pass lists the directory only once.
		for (int i = 0; i < getCores(); i++) {
			int value = readInt(new File(CPU_DIR + "/cpu" + i + "/cpufreq/" + name));
			// Negative values (failed reads) are skipped, and the first valid value seeds the
			// result. Example: reads of 300000, -1 and 1800000 with highest true give 1800000;
			// with highest false they give 300000.
			if (value >= 0 && (result == -1 || (highest ? value > result : value < result))) {
				result = value;
			}
		}
		return result;
	}

	private static int readInt(File file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return Integer.parseInt(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			// A missing file, an empty file (readLine returns null, and trim then throws) or
			// non-numeric text all give -1.
			return -1;
		}
	}
}
