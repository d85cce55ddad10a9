package com.evleto.android.core.performance;

import java.io.FileInputStream;

/**
 * Reads the MemTotal line of /proc/meminfo once and caches the value in bytes. -1 means it has not
 * been read yet; 0 is what a failed read or a missing entry leaves behind.
 */
public class ProcMemInfo {
	private static ProcMemInfo instance;

	private long memTotal = -1;

	/**
	 * Only the first 1024 bytes of the file are read, so MemTotal must appear within them.
	 */
	byte[] buffer = new byte[1024];

	private ProcMemInfo() {
	}

	public static ProcMemInfo getInstance() {
		if (instance == null) {
			instance = new ProcMemInfo();
		}
		return instance;
	}

	public final void readMemTotal() {
		try {
			// Set before reading, so a failure leaves 0 rather than -1 and getTotalMemory does not
			// try to read again.
			memTotal = 0;

			FileInputStream is = new FileInputStream("/proc/meminfo");
			int len = is.read(buffer);
			is.close();
			final int BUFLEN = buffer.length;
			// The loop is bounded by the bytes actually read; if read returns -1, nothing is
			// scanned and the value stays 0.
			for (int i = 0; i < len; i++) {
				if (startsWithAt(buffer, i, "MemTotal")) {
					i += 8; /* skip over 'MemTotal' */
					memTotal = parseMemValue(buffer, i);
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	public final long getTotalMemory() {
		if (memTotal == -1) {
			readMemTotal();
		}
		return memTotal;
	}

	/**
	 * Scans from i to the end of the line for the first run of digits and multiplies it by 1024.
	 * For "MemTotal:   2048 kB" that gives 2048 * 1024 = 2097152; a line without digits gives 0.
	 */
	private static long parseMemValue(byte[] buffer, int i) {

		for (; i < buffer.length; i++) {
			if (buffer[i] == '\n') {
				break;
			}
			if (buffer[i] >= '0' && buffer[i] <= '9') {
				int start = i;
				for (i++; i < buffer.length; i++) {
					if (buffer[i] < '0' || buffer[i] > '9') {
						break;
					}
				}
				// The four-argument byte constructor with a high byte of 0 maps each byte straight
				// to a char, which suits these ASCII digits.
				return Integer.parseInt(new String(buffer, 0, start, i - start))
						* 1024L;
			}
		}
		return 0;
	}

	private static boolean startsWithAt(byte[] buffer, int i, String what) {
		final int len = what.length();
		int j = 0;
		// Returns false when the word would reach the end of the buffer, which keeps the
		// comparison from reading past it.
		if (i + len >= buffer.length) {
			return false;
		}
		for (; j < len && buffer[i + j] == what.charAt(j); j++) {
		}
		return true;
	}
}
