/*
 * Exercises DefaultPlaceListProvider.applyDistance on three places set due north of one user
 * position, with the pickup flag off and then on. The places go in far-to-near order, so a passing
 * result proves the method sorts rather than keeps the input order.
 */
package com.evleto.android.core.ui.home;

import static org.junit.Assert.assertEquals;

import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The distance rule of the place list: places beyond 25 km are dropped unless the list is for
 * pickup, and the list runs from the nearest place.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPlaceListProviderTest {

    /**
     * Builds a Branch with a name and an Address3 holding the given coordinates; no other field is
     * set.
     */
    private static Branch placeAt(String name, double latitude, double longitude) {
        Branch branch = new Branch();
        branch.setName(name);
        Address3 address = new Address3();
        // where the server's place list puts a place's coordinates
        address.setAccuracy(latitude);
        address.setAltitude(longitude);
        branch.setAddress(address);
        return branch;
    }

    private static Address user() {
        // The user is at 52.52, 13.40; every place shares the longitude, so only the latitude
        // difference sets its distance.
        return new Address(52.52, 13.40, Address.LocationType.NEAR_ME);
    }

    // about 1 km, 10 km and 50 km north of the user
    private final List<Branch> places = Arrays.asList(placeAt("far", 52.97, 13.40), placeAt("mid", 52.61, 13.40),
            placeAt("near", 52.529, 13.40));

    @Test
    public void outOfRangePlacesAreDroppedAndTheRestSortedByDistance() {
        List<Branch> result = new DefaultPlaceListProvider().applyDistance(places, user(), false);

        // The "far" place, at about 50 km, is past the limit and is the one removed.
        assertEquals(2, result.size());
        assertEquals("near", result.get(0).getName());
        assertEquals("mid", result.get(1).getName());
    }

    @Test
    public void pickupKeepsPlacesOutOfRange() {
        List<Branch> result = new DefaultPlaceListProvider().applyDistance(places, user(), true);

        // With pickup on, nothing is dropped, yet the sort still runs, so "far" comes last.
        assertEquals(3, result.size());
        assertEquals("far", result.get(2).getName());
    }
}
