/*
 * Drives HomeActivity through Robolectric from the launcher intent, covering onboarding, the
 * order-type tiles, the pickup place list and map, search, reservations and deep links. Shared
 * helpers prepare state before launch: a saved address and the onboarding preference, or a fake
 * device location whose geocoder answers with a chosen address. Other helpers walk the decor-view
 * tree to find shown views by type, tag or text prefix. Because screens load asynchronously, the
 * tests poll with waitFor, waitForView and settle before asserting. Many steps depend on order:
 * preferences and session data must be in place before the activity launches, and lifecycle calls
 * are made by hand in the sequence Android would use.
 */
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
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.reservation.ReservationActivity;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.ui.restaurant.RestaurantScreenTest;
import com.evleto.android.core.ui.widgets.search.TagListView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The home screen as the launcher starts it, against the backend stand-in.
 */
@Config(shadows = HomeActivityTest.PlatformGeocoder.class)
public class HomeActivityTest extends AppTest {

    /** The device's geocoder, answering every lookup with the address the test gives it. */
    @Implements(android.location.Geocoder.class)
    public static class PlatformGeocoder {
        /**
         * Starts as an empty list, so a geocoder lookup finds nothing until deviceAt sets an
         * address; both shadowed methods return it whatever the query or maxResults.
         */
        public static List<android.location.Address> answer = Collections.emptyList();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }

        @Implementation
        protected List<android.location.Address> getFromLocationName(String locationName, int maxResults) {
            return answer;
        }
    }

    /** A complete address in the stand-in's city, near its places. */
    private static Address berlin() {
        // The coordinates match those used with deviceAt elsewhere, so saved and located addresses
        // fall in the same area.
        Address address = new Address("Berlin", "Torstrasse", "1", Address.LocationType.USER_ADDRESS);
        address.setLatitude(52.527);
        address.setLongitude(13.404);
        address.setEntryCode("1");
        return address;
    }

    /** The device is at the given point, and its geocoder knows the address there. */
    private static void deviceAt(String street, double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the app's location request does not stop at a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time, so its age is close to zero when the app reads
        // it.
        fix.setTime(System.currentTimeMillis());
        // The provider must be enabled as well as holding a last known location, or the app would
        // find no usable provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        android.location.Address found = new android.location.Address(Locale.GERMANY);
        found.setThoroughfare(street);
        found.setSubThoroughfare("1");
        found.setLocality("Berlin");
        found.setLatitude(latitude);
        found.setLongitude(longitude);
        // The geocoder's answer is the same point, named with the given street and number "1", in
        // Berlin.
        PlatformGeocoder.answer = Collections.singletonList(found);
    }

    private ActivityController<HomeActivity> launchHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the package's own launcher intent, so the activity starts exactly as a tap on the
        // app icon would start it.
        return launch(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** A returning user: onboarding done and an address kept. */
    private ActivityController<HomeActivity> returningUsersHome() throws Exception {
        // Both the preference and the saved address must be in place before launchHome, because
        // the home reads them when it starts.
        CoreManager.putBooleanPref("overview_displayed", true);
        CoreManager.getInstance().getSession().getLocationManager().saveSession(berlin());
        return launchHome();
    }

    private HomeActivity startWithLocation() throws Exception {
        return returningUsersHome().get();
    }

    /** Taps through the onboarding steps after the address: the translation, then the terms. */
    private boolean finishOnboarding(final HomeActivity activity) throws Exception {
        // Each polling pass taps whichever of the two steps is currently shown, so the steps may
        // appear at any time and in either order. Polling stops once onboarding has set the
        // preference, which defaults to false until then.
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int id : new int[] {R.id.ots_keep, R.id.otss_continue}) {
                    View step = activity.findViewById(id);
                    if (step != null && step.isShown()) {
                        tap(step);
                    }
                }
                return CoreManager.getBooleanPref("overview_displayed", false);
            }
        });
    }

    /** A first start: the welcome, the device's location, then the rest of the onboarding. */
    private HomeActivity onboardAtCurrentLocation(String street, double latitude, double longitude) throws Exception {
        // The device location is set before launch so it is ready when onboarding asks for it.
        deviceAt(street, latitude, longitude);
        HomeActivity activity = launchHome().get();
        tap(activity.findViewById(R.id.ows_continue));
        tap(activity.findViewById(R.id.oas_current_location));
        // Moves the main looper's clock forward three seconds, running the delayed work posted by
        // the location and geocoding steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static boolean isShown(HomeActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // False both when no fragment has the tag and when it exists but is not visible.
        return fragment != null && fragment.isVisible();
    }

    private static View find(View root, Class<?> type, Object tag) {
        // A pre-order depth-first search: the root is tested first, and a null tag matches any
        // tag. Only views that are shown count, and the first match in child order wins.
        if (type.isInstance(root) && (tag == null || tag.equals(root.getTag())) && root.isShown()) {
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

    private static TextView findText(View root, String start) {
        // Unlike find, this ignores visibility and matches by text prefix, so hidden text views
        // can be returned.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), start);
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
                // Searches from the decor view, so dialogs and fragments in the window are
                // covered.
                return find(activity.getWindow().getDecorView(), type, tag) != null;
            }
        });
    }

    private void tapOrderType(HomeActivity activity, HomeOrderTypeView.HomeOrderType type) throws Exception {
        // The order-type tiles are tagged with their HomeOrderType value. The wait is needed
        // because the tiles appear only after the home has loaded.
        assertTrue(waitForView(activity, View.class, type));
        tap(find(activity.getWindow().getDecorView(), View.class, type));
    }

    /** Pickup chosen, past the campaign: the places near by are listed. */
    private void showPickupPlaces(HomeActivity activity) throws Exception {
        tapOrderType(activity, HomeOrderTypeView.HomeOrderType.PICKUP);
        // The campaign appears only on some passes, so it is dismissed when shown rather than
        // always.
        if (isShown(activity, "news_info")) {
            tap(activity.findViewById(R.id.nhv_continue));
        }
        assertTrue(waitForView(activity, PlacesLormevoItemView.class, null));
    }

    /** A tap on the place's row in the list: its screen starts over the home, and its menu shows the section. */
    private ActivityController<RestaurantActivity> openPlace(ActivityController<HomeActivity> home, String name, String section) throws Exception {
        // Clearing first makes getNextStartedActivity return the activity started by this tap and
        // not an older one.
        shadowOf(home.get()).clearNextStartedActivities();
        tap(RestaurantScreenTest.row(findText(home.get().getWindow().getDecorView(), name)));
        // Pausing the home, launching the place, then stopping the home follows the order Android
        // uses when one activity opens over another.
        home.pause();
        ActivityController<RestaurantActivity> place = launch(RestaurantActivity.class, shadowOf(home.get()).getNextStartedActivity());
        home.stop();
        View screen = place.get().getWindow().getDecorView();
        // The menu shows section titles upper-cased and spaced out with a factor of 0.3f, so the
        // expected title is built the same way.
        String title = CoreUtils.spaceOutText(section.toUpperCase(), 0.3f).toString();
        // The place name serves as the failure message, showing which place's menu did not appear.
        assertTrue(name, waitFor(() -> RestaurantScreenTest.text(screen, title) != null));
        return place;
    }

    /** After a first start's onboarding the order types take a tap. */
    @Test
    public void afterOnboardingTheOrderTypesTakeATap() throws Exception {
        HomeActivity activity = onboardAtCurrentLocation("Torstrasse", 52.527, 13.404);
        DrawerLayout drawer = activity.findViewById(R.id.sp_drawer_layout);
        assertTrue(isShown(activity, "onboarding"));
        // While onboarding is shown, the side drawer stays locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        assertTrue(finishOnboarding(activity));
        settle();

        assertTrue(isShown(activity, "order_type"));
        // Once onboarding ends, the drawer opens to a swipe again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        // The street comes from the geocoder answer that deviceAt set, confirming the
        // current-location path stored it.
        assertEquals("Torstrasse", CoreManager.getInstance().getSession().getLocationManager().getSessionInfo().getStreet());
        tapOrderType(activity, HomeOrderTypeView.HomeOrderType.PICKUP);
        // The chosen order type is stored in the session's values map under "selectedOrderType".
        assertEquals(OrderType.PICKUP, CoreManager.getInstance().getSession().getValues().get("selectedOrderType"));
        // Either screen may follow pickup, depending on whether the campaign shows.
        assertTrue(isShown(activity, "news_info") || isShown(activity, "places_to_place"));
    }

    /** A typed address is geocoded (the blank maps key leaves it to the device's geocoder) and kept. */
    @Test
    public void typedAddressIsGeocodedAndStored() throws Exception {
        // deviceAt is called here for its geocoder answer, which is what gives the typed street
        // its coordinates.
        deviceAt("Torstrasse", 52.527, 13.404);
        final HomeActivity activity = launchHome().get();
        tap(activity.findViewById(R.id.ows_continue));
        tap(activity.findViewById(R.id.oas_pick_address));
        tap(activity.findViewById(R.id.apv_another_address));
        type((EditText) activity.findViewById(R.id.apev_address), "Torstrasse");
        type((EditText) activity.findViewById(R.id.apev_street_no), "1");
        type((EditText) activity.findViewById(R.id.apev_city), "Berlin");
        tap(activity.findViewById(R.id.apev_use_this));

        assertTrue(finishOnboarding(activity));
        Address stored = CoreManager.getInstance().getSession().getLocationManager().getSessionInfo();
        assertEquals("Torstrasse", stored.getStreet());
        // 52.527 is the latitude deviceAt gave the geocoder, matched to within 1e-6.
        assertEquals(52.527, stored.getLatitude(), 1e-6);
    }

    /** With two saved addresses: the picker lists them one under another, and a finger on the first takes it. */
    @Test
    public void theSavedAddressTouchedIsTaken() throws Exception {
        // A signed-up diner is needed before addresses can be saved to the account.
        signUpDiner();
        for (String street : new String[] {"Torstrasse", "Linienstrasse"}) {
            Address saved = berlin();
            saved.setStreet(street);
            // The null callback means the save's result is not observed here.
            CoreManager.getInstance().getSession().getSessionService().saveOrder(saved, (SessionService.OrderLookupCallback) null);
        }
        HomeActivity activity = launchHome().get();
        tap(activity.findViewById(R.id.ows_continue));
        tap(activity.findViewById(R.id.oas_pick_address));
        ViewGroup list = activity.findViewById(R.id.apv_list_content);
        View first = list.getChildAt(0);
        // The second row's top must be at or below the first row's bottom, meaning the rows are
        // stacked without overlap.
        assertTrue(findText(first, "Torstrasse") != null && list.getChildAt(1).getTop() >= first.getBottom());
        touch(first);
        assertTrue(finishOnboarding(activity));
        settle();
        assertTrue(isShown(activity, "order_type"));
        assertEquals("Torstrasse", CoreManager.getInstance().getSession().getLocationManager().getSessionInfo().getStreet());
    }

    /** Where nobody serves, the notify-me sheet takes the e-mail, its field empty for a new user; Done shows after it was sent. */
    @Test
    public void noServiceTakesTheEmailToNotify() throws Exception {
        // 48.137, 11.575 lies far from the Berlin area used by the other tests, so no place serves
        // it.
        final HomeActivity activity = onboardAtCurrentLocation("Marienplatz", 48.137, 11.575);

        assertTrue(waitFor(() -> activity.findViewById(R.id.nsv_first_action) != null && activity.findViewById(R.id.nsv_first_action).isShown()));
        tap(activity.findViewById(R.id.nsv_first_action));
        EditText email = activity.findViewById(R.id.aev_email);
        // A new user has no e-mail, so the field starts empty.
        assertEquals("", email.getText().toString());
        type(email, "ann@example.org");
        // Done stays hidden until the address has been submitted.
        assertFalse(activity.findViewById(R.id.usv_confirm_action).isShown());
        tap(activity.findViewById(R.id.aev_submit));

        assertTrue(waitFor(() -> activity.findViewById(R.id.usv_confirm_action).isShown()));
    }

    /** Pickup lists the places near by, each row with its branch's name, and a row opens its place. */
    @Test
    public void pickupListsNearbyPlacesAndOpensOne() throws Exception {
        final HomeActivity activity = startWithLocation();
        showPickupPlaces(activity);
        View row = find(activity.getWindow().getDecorView(), PlacesLormevoItemView.class, null);
        assertEquals("Pizza Uno Mitte", ((TextView) row.findViewById(R.id.pvhi_name)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        tap(row);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // A row tap starts the session's home class with the branch as a serializable extra, not a
        // place screen directly.
        assertEquals(CoreManager.getInstance().getSession().getHomeClass().getName(), started.getComponent().getClassName());
        assertNotNull(started.getSerializableExtra(IntentFactory.EXTRA_BRANCH));

        // The map: a marker for each place; a tap expands one, a second shows its place's row, which opens it.
        tap(findText(activity.getWindow().getDecorView(), "Show map"));
        Fragment places = activity.getSupportFragmentManager().findFragmentByTag("places_to_place");
        ViewGroup map = (ViewGroup) places.getChildFragmentManager().getFragments().get(0).getView();
        // Besides the map itself, the map fragment's view holds at least one child per place
        // marker.
        assertTrue(map.getChildCount() > 1);
        tap(map.getChildAt(0));
        // The first tap on the same marker expands it; the second shows its place's row.
        tap(map.getChildAt(0));
        View detail = find(activity.getWindow().getDecorView(), PlacesLormevoItemView.class, null);
        assertTrue(((TextView) detail.findViewById(R.id.pvhi_name)).getText().toString().length() > 0);
        tap(detail);
        assertNotNull(shadowOf(activity).getNextStartedActivity().getSerializableExtra(IntentFactory.EXTRA_BRANCH));
        activity.onBackPressed();
        settle();
        // Back from the opened place returns to the place list, not to the order types.
        assertTrue(isShown(activity, "places_to_place"));
    }

    /** Pickup twice: one place, Back to the home, a second place: its menu shows too. */
    @Test
    public void aSecondPlaceOpensAfterBackToTheHome() throws Exception {
        // a new process: no restart asked yet
        ReflectionHelpers.setStaticField(DrawerBaseActivity.class, "restartCount", 0);
        // Set up as a returning user so the home opens straight on the order types.
        ActivityController<HomeActivity> home = returningUsersHome();
        showPickupPlaces(home.get());
        ActivityController<RestaurantActivity> first = openPlace(home, "Pizza Uno Mitte", "Pizzas");

        // Back alone only finishes the place screen; the lifecycle calls that follow are made by
        // hand.
        pressBack(first.get());
        assertTrue(first.get().isFinishing());
        first.pause();
        // The home is restarted before the finished place is stopped and destroyed, matching
        // Android's order when returning to an activity.
        home.restart().start().resume();
        first.stop().destroy();
        settle();

        // The second place must show its own menu section, proving the restarted home can still
        // open places.
        openPlace(home, "Green Bowl", "Bowls");
    }

    /** The campaign shows once before the places; Continue gives the places alone, and Back the order types. */
    @Test
    public void campaignContinuesToThePlacesAndBack() throws Exception {
        HomeActivity activity = startWithLocation();
        tapOrderType(activity, HomeOrderTypeView.HomeOrderType.PICKUP);

        // This test expects the campaign to show on the first pickup tap.
        assertTrue(isShown(activity, "news_info"));
        tap(activity.findViewById(R.id.nhv_continue));

        // After Continue, the campaign and the order types are both gone, leaving only the places.
        assertFalse(isShown(activity, "news_info"));
        assertFalse(isShown(activity, "order_type"));
        assertTrue(waitForView(activity, PlacesLormevoItemView.class, null));

        activity.onBackPressed();
        settle();
        assertTrue(isShown(activity, "order_type"));
        // Back undoes the whole step, removing the places and bringing the order types back.
        assertFalse(isShown(activity, "places_to_place"));
    }

    /** The search screen shows the nearby tags, a tag lists its cuisine's dishes; a typed dish lists its branches with the price, and opens one. */
    @Test
    public void searchFindsADishAndOpensItsPlace() throws Exception {
        // The preference must be set before launch for the home to open on the search screen.
        CoreManager.putBooleanPref("show_search_screen", true);
        final HomeActivity activity = startWithLocation();

        assertTrue(isShown(activity, "search_screen"));
        final TagListView tags = (TagListView) find(activity.getWindow().getDecorView(), TagListView.class, null);
        // The tags sit in the tag list's first child, which fills in only after the nearby tags
        // have loaded.
        assertTrue(waitFor(() -> ((ViewGroup) tags.getChildAt(0)).getChildCount() > 0));
        final View screen = activity.getWindow().getDecorView();
        tap(findText(tags, "Salads"));
        // Search rows read dish, newline, branch: "Quinoa bowl\nGreen Bowl".
        assertTrue(waitFor(() -> findText(screen, "Quinoa bowl\nGreen Bowl") != null));
        tap(activity.findViewById(R.id.sw_search_open));
        type((EditText) activity.findViewById(R.id.sw_search_text), "Margherita");

        assertTrue(waitFor(() -> findText(screen, "Margherita\n") != null));
        // Settling after the first match lets the result list finish updating before the row is
        // read.
        settle();
        TextView row = findText(screen, "Margherita\n");
        assertTrue(row.getText().toString().startsWith("Margherita\nPizza Uno"));
        // The row text also carries the dish's price.
        assertTrue(row.getText().toString().contains("8.50"));
        shadowOf(activity).clearNextStartedActivities();
        tap(row);
        assertNotNull(shadowOf(activity).getNextStartedActivity().getSerializableExtra(IntentFactory.EXTRA_BRANCH));
    }

    /** From the home: where a branch near by takes reservations, Reserve opens the reservation form. */
    @Test
    public void reserveIsOfferedNearABranchThatTakesReservations() throws Exception {
        HomeActivity activity = startWithLocation();
        shadowOf(activity).clearNextStartedActivities();
        tapOrderType(activity, HomeOrderTypeView.HomeOrderType.RESERVATIONS);

        // The reservations tile opens ReservationActivity directly, with no list in between.
        assertEquals(ReservationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinkPresetsTheAddressAndOrderType() throws Exception {
        CoreManager.putBooleanPref("overview_displayed", true);
        // Deep links are handled only when the session's "DeepLinking" flag is set, and it is set
        // before launch.
        CoreManager.getInstance().getSession().getFlags().put("DeepLinking", true);
        // The addr value is JSON, Base64-encoded without line wraps, then URI-encoded so
        // characters like "+", "/" and "=" survive in the query.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://short.example/UNO-MITTE?addr=" + Uri.encode(Base64.encodeToString(
                        "{\"s\":\"Torstrasse\",\"origlt\":52.527,\"origlg\":13.404}".getBytes(), Base64.NO_WRAP))
                        + "&type=" + OrderType.PICKUP.getValue()));

        launch(HomeActivity.class, link);

        // The type parameter, given as PICKUP's value, becomes the session's selected order type.
        assertEquals(OrderType.PICKUP, CoreManager.getInstance().getSession().getValues().get("selectedOrderType"));
        // The decoded addr gives the session an address, though only its presence is checked.
        assertNotNull(CoreManager.getInstance().getSession().getLocationManager().getSessionInfo());
    }
}
