package com.evleto.android.core.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.ui.widgets.search.TagListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * J04-J09: the home screen as the launcher starts it, against the backend stand-in.
 */
public class HomeActivityTest extends AppTest {

    /** The device's geocoder, answering every lookup with the address the test gives it. */
    @Implements(android.location.Geocoder.class)
    public static class PlatformGeocoder {
        static List<android.location.Address> answer = Collections.emptyList();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    /** A complete address in the stand-in's city, near its places. */
    private static Address berlin() {
        Address address = new Address("Berlin", "Torstrasse", "1", Address.LocationType.USER_ADDRESS);
        address.setLatitude(52.527);
        address.setLongitude(13.404);
        address.setEntryCode("1");
        return address;
    }

    private HomeActivity startWithLocation() throws Exception {
        CoreManager.putBooleanPref("overview_displayed", true);
        CoreManager.getInstance().getSession().getLocationManager().saveSession(berlin());
        return launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).get();
    }

    private static boolean isShown(HomeActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    private static View find(View root, Class<?> type, Object tag) {
        if (type.isInstance(root) && (tag == null || tag.equals(root.getTag()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean waitForView(final HomeActivity activity, final Class<?> type, final Object tag) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), type, tag) != null;
            }
        });
    }

    private void choosePickup(final HomeActivity activity) throws Exception {
        assertTrue(waitForView(activity, View.class, HomeOrderTypeView.HomeOrderType.PICKUP));
        find(activity.getWindow().getDecorView(), View.class, HomeOrderTypeView.HomeOrderType.PICKUP).performClick();
        settle();
    }

    @Test
    public void j04_firstStartShowsOnboardingUntilItCompletes() throws Exception {
        HomeActivity activity = launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).get();

        assertTrue(isShown(activity, "onboarding"));
        DrawerLayout drawer = activity.findViewById(R.id.sp_drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        activity.findViewById(R.id.ows_continue).performClick();
        settle();
        ((com.evleto.android.core.ui.splash.OnboardingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("onboarding")).complete();
        settle();

        assertTrue(isShown(activity, "order_type"));
        assertTrue(CoreManager.getBooleanPref("overview_displayed", false));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    @Config(shadows = PlatformGeocoder.class)
    public void j05_currentLocationIsGeocodedAndStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.527);
        fix.setLongitude(13.404);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        android.location.Address found = new android.location.Address(Locale.GERMANY);
        found.setThoroughfare("Torstrasse");
        found.setSubThoroughfare("1");
        found.setLocality("Berlin");
        found.setLatitude(52.527);
        found.setLongitude(13.404);
        PlatformGeocoder.answer = Collections.singletonList(found);

        final HomeActivity activity = launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        activity.findViewById(R.id.ows_continue).performClick();
        settle();
        activity.findViewById(R.id.oas_current_location).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int id : new int[] {R.id.ots_keep, R.id.otss_continue}) { // translation, then terms
                    View step = activity.findViewById(id);
                    if (step != null) {
                        step.performClick();
                    }
                }
                return CoreManager.getBooleanPref("overview_displayed", false);
            }
        }));
        Address stored = CoreManager.getInstance().getSession().getLocationManager().getSessionInfo();
        assertEquals("Torstrasse", stored.getStreet());
        assertEquals(52.527, stored.getLatitude(), 1e-6);
    }

    @Test
    public void j06_noServiceAreaShowsTheLimitations() throws Exception {
        HomeActivity activity = startWithLocation();
        Venue venue = new Venue();
        venue.setServiceMask(2); // ServiceFlags.NO_SERVICE
        Address address = berlin();

        activity.onVenueResolved(OrderType.DELIVERY, address, venue);
        settle();

        assertTrue(isShown(activity, "location_limitation"));
        assertTrue(find(activity.getWindow().getDecorView(), com.evleto.android.core.ui.home.limited.NoServiceView.class, null) != null);
    }

    @Test
    public void j06_servedAreaGoesOnToThePlaces() throws Exception {
        HomeActivity activity = startWithLocation();

        activity.onVenueResolved(OrderType.PICKUP, berlin(), (Venue) null);

        assertTrue(waitForView(activity, PlacesLormevoItemView.class, null));
        assertFalse(isShown(activity, "location_limitation"));
    }

    @Test
    public void j07_pickupListsNearbyPlacesAndOpensOne() throws Exception {
        final HomeActivity activity = startWithLocation();
        choosePickup(activity);
        if (isShown(activity, "news_info")) {
            activity.findViewById(R.id.nhv_continue).performClick();
            settle();
        }

        assertTrue(waitForView(activity, PlacesLormevoItemView.class, null));
        assertEquals(OrderType.PICKUP, CoreManager.getInstance().getSession().getValues().get("selectedOrderType"));
        find(activity.getWindow().getDecorView(), PlacesLormevoItemView.class, null).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CoreManager.getInstance().getSession().getHomeClass().getName(), started.getComponent().getClassName());
    }

    @Test
    public void j08_campaignIsShownOnceBeforeThePlaces() throws Exception {
        HomeActivity activity = startWithLocation();
        choosePickup(activity);

        assertTrue(isShown(activity, "news_info"));
        activity.findViewById(R.id.nhv_continue).performClick();
        settle();

        assertFalse(isShown(activity, "news_info"));
        assertTrue(waitForView(activity, PlacesLormevoItemView.class, null));
    }

    @Test
    public void j09_searchScreenShowsTheNearbyTags() throws Exception {
        CoreManager.putBooleanPref("show_search_screen", true);
        HomeActivity activity = startWithLocation();

        assertTrue(isShown(activity, "search_screen"));
        final TagListView tags = (TagListView) find(activity.getWindow().getDecorView(), TagListView.class, null);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) tags.getChildAt(0)).getChildCount() > 0;
            }
        }));
    }

    @Test
    public void deepLinkPresetsTheAddressAndOrderType() throws Exception {
        CoreManager.putBooleanPref("overview_displayed", true);
        CoreManager.getInstance().getSession().getFlags().put("DeepLinking", true);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://short.example/UNO-MITTE?addr=" + Uri.encode(Base64.encodeToString(
                        "{\"s\":\"Torstrasse\",\"origlt\":52.527,\"origlg\":13.404}".getBytes(), Base64.NO_WRAP))
                        + "&type=" + OrderType.PICKUP.getValue()));

        launch(HomeActivity.class, link);

        assertEquals(OrderType.PICKUP, CoreManager.getInstance().getSession().getValues().get("selectedOrderType"));
        assertNotNull(CoreManager.getInstance().getSession().getLocationManager().getSessionInfo());
    }
}
