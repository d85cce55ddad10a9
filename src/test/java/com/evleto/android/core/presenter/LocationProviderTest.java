/*
 * Checks LocationProvider.isBetterLocation(candidate, current) with fixes built by fix, each
 * having a provider, a time in milliseconds and an accuracy in metres. Times are offsets from a
 * fixed NOW: 121_000 ms is just past the two-minute limit, while 60_000 and 1_000 ms fall within
 * it.
 */
package com.evleto.android.core.presenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.evleto.android.core.CoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The better-location choice: a much newer fix wins, a much older one loses, and within two
 * minutes accuracy and the provider decide.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    private static final long NOW = 1_000_000_000L;

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private final LocationProvider provider = new LocationProvider(CoreManager.getInstance().getSession());

    @Test
    public void anyFixBeatsNone() {
        assertTrue(provider.isBetterLocation(fix("gps", NOW, 500), null));
    }

    @Test
    public void timeOutweighsAccuracyBeyondTwoMinutes() {
        // A fix newer by more than two minutes wins even at 900 m against 5 m, and one older by as
        // much loses whatever its accuracy.
        assertTrue(provider.isBetterLocation(fix("network", NOW + 121_000, 900), fix("gps", NOW, 5)));
        assertFalse(provider.isBetterLocation(fix("gps", NOW - 121_000, 5), fix("network", NOW, 900)));
    }

    @Test
    public void withinTwoMinutesAccuracyAndProviderDecide() {
        // An older but more accurate fix wins. A newer gps fix 100 m less accurate still wins,
        // while the same loss from network loses. A fix 250 m worse loses even from gps.
        assertTrue(provider.isBetterLocation(fix("network", NOW - 60_000, 10), fix("network", NOW, 50)));
        assertTrue(provider.isBetterLocation(fix("gps", NOW + 1_000, 150), fix("gps", NOW, 50)));
        assertFalse(provider.isBetterLocation(fix("network", NOW + 1_000, 150), fix("gps", NOW, 50)));
        assertFalse(provider.isBetterLocation(fix("gps", NOW + 1_000, 300), fix("gps", NOW, 50)));
    }
}
