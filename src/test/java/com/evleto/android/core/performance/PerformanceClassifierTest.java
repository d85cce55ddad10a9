/*
 * Checks how PerformanceTierTable classes a device for PerformanceClassifier. classify writes the
 * core count and top frequency into the CpuInfo singleton's fields by reflection, and the total
 * memory into the shadowed ActivityManager's MemoryInfo. It then asks selectPerformanceClass for
 * the class. Because CpuInfo is one shared instance, each call overwrites what the previous one
 * set.
 */
package com.evleto.android.core.performance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rule: the device's cores, top frequency and memory are placed among the reference tiers
 * and blended into one class.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceClassifierTest {

    private static int classify(int cores, int maxFrequency, long memory) {
        ReflectionHelpers.setField(CpuInfo.getInstance(), "cores", cores);
        ReflectionHelpers.setField(CpuInfo.getInstance(), "maxFrequency", maxFrequency);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = memory;
        shadowOf(manager).setMemoryInfo(info);
        return PerformanceTierTable.getInstance().selectPerformanceClass(PerformanceClassifier.class, manager);
    }

    @Test
    public void devicesFallIntoTheirTiers() {
        // Memory is in bytes: 512L << 20 is 512 MiB, 1L << 30 is 1 GiB and 4L << 30 is 4 GiB. Low,
        // middle and high figures give classes 0, 1 and 2.
        assertEquals(0, classify(2, 1000000, 512L << 20));
        assertEquals(1, classify(4, 1400000, 1L << 30));
        assertEquals(2, classify(8, 2800000, 4L << 30));
        // frequency weighs most: a fast processor lifts a small device
        assertEquals(2, classify(2, 2800000, 512L << 20));
    }

    @Test
    public void unreadableFigureGivesTheMiddleClass() {
        // A frequency of -1 gives class 1 even with eight cores and 4 GiB, so an unreadable figure
        // does not lift the device to the top class.
        assertEquals(1, classify(8, -1, 4L << 30));
    }
}
