/*
 * Asks the session's delivery service for the restaurant keyed UNO-MITTE and reads the product it
 * holds under the same key; the three tests all start from that product. The first checks which
 * points its delivery zones cover, with the fee and time of the zone found. The second writes a
 * zone's outline as well-known text, parses it back, and checks that the parsed outline covers the
 * same points. The third builds the geo intent for the product's address. claimLocation must run
 * first in every test: it blocks on waitFor until the listener has stored the restaurant.
 */
package com.evleto.android.core.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Shape2;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.utils.IntentFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The rules that rest on the location of "Pizza Uno Mitte" as the app claims it from the backend
 * stand-in: its delivery zone (polygon from 52.50/13.36 to 52.56/13.44, fee 2.50, 30 minutes),
 * the zone as the place cache stores it, and the place on a map.
 */
public class PlaceRulesTest extends AppTest {

    /**
     * The restaurant comes back only through the listener, so it is kept in a one-element array
     * that the anonymous class can write to. If only the error callback fires, the slot stays null
     * and the assertion on waitFor stops the test before anything reads it.
     */
    private Product claimLocation() throws Exception {
        final Restaurant[] claimed = new Restaurant[1];
        CoreManager.getInstance().getSession().getDelivery().getRestaurant("UNO-MITTE", null, false,
                new RestaurantService.RestaurantListener() {
                    @Override
                    public void onGetRestaurantSuccess(Restaurant restaurant) {
                        claimed[0] = restaurant;
                    }

                    @Override
                    public void onGetRestaurantError(PaymentResult error) {
                    }
                });
        assertTrue(waitFor(() -> claimed[0] != null));
        // The location is read as a product under the same code that was used to fetch the
        // restaurant; its portions are the delivery zones and its address is the map's target.
        return claimed[0].findProductByKey("UNO-MITTE");
    }

    @Test
    public void deliveryZoneCoversItsPolygonOnly() throws Exception {
        List<DeliveryZone> zones = claimLocation().getPortions();

        // The point 52.53/13.40 is the middle of the zone's ranges (52.50 to 52.56, 13.36 to
        // 13.44), so findZone must return that zone and not null.
        DeliveryZone inside = DeliveryZone.findZone(zones, 52.53, 13.40);
        assertNotNull(inside);
        assertEquals(2.5f, inside.getDeliveryFee(), 0.001);
        assertEquals(30, inside.getEstimatedMinutes());
        // West of the zone, on its latitudes: the ray crosses both the east and the west edge.
        assertNull(DeliveryZone.findZone(zones, 52.53, 13.30));
        // At latitude 52.60 the point is north of the 52.56 edge while its longitude is inside, so
        // only the latitude bound rules it out and no zone may match.
        assertNull(DeliveryZone.findZone(zones, 52.60, 13.40));
    }

    @Test
    public void cachedZoneKeepsItsOutline() throws Exception {
        // Only the first zone is taken, so the checks below assume it is the polygon around
        // 52.53/13.40.
        DeliveryZone zone = claimLocation().getPortions().get(0);
        // The place cache writes the outline as well-known text and reads it back (PlaceDatabase, DinerTables).
        DeliveryZone cached = new DeliveryZone();
        // Only the shape moves into the new zone. toWkt and Shape2.parse must keep every vertex,
        // because contains on the parsed zone has to answer as the original does.
        cached.setShape(Shape2.parse(zone.getShape().toWkt()));

        assertTrue(cached.contains(52.53, 13.40));
        // Longitude 13.30 lies west of the 13.36 edge, so the parsed outline must still leave the
        // point out. A test that only checked the inside point would pass even if parsing returned
        // a shape covering everything.
        assertEquals(false, cached.contains(52.53, 13.30));
    }

    @Test
    public void mapOfThePlaceShowsItsCoordinates() throws Exception {
        Address3 address = claimLocation().getAddress();
        // The intent is built from the application context and the product's address alone, so the
        // coordinates in its data can only come from that address.
        Intent map = IntentFactory.createLocationIntent(RuntimeEnvironment.getApplication(), address);

        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The data string must start with the address's coordinates twice, once as the position
        // and once as the query. The assertion's message is the full string, so a failure prints
        // what was actually built. 52.529/13.401 is also the point the checkout tests search from.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:52.529,13.401?q=52.529,13.401"));
    }
}
