/*
 * Drives the settings screen of a freshly signed-up user through the real activities and checks
 * each result twice: in the server's stored profile, read through the Accounts helpers, and in the
 * session's user. Every test starts from the sign-up in the before step. Because saves and uploads
 * finish asynchronously, each check polls with waitFor instead of asserting at once. The small
 * helpers (type, tap, serverProfile, serverField) share the one account set up at sign-up, so
 * every server read is keyed by its email.
 */
package com.evleto.android.core.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.AppTest;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.edit.DisplayViewActivity;
import com.evleto.android.core.ui.edit.EditAddressActivity;
import com.evleto.android.core.ui.home.HomeActivityTest;
import com.evleto.android.core.ui.login.LoginProvider;
import com.evleto.android.core.ui.restaurant.RestaurantScreenTest;
import com.evleto.android.core.ui.widgets.cropper.CropActivity;
import com.evleto.android.core.utils.BitmapUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.SettingsLoader;
import com.google.gson.JsonObject;
import com.lormevo.android.widgets.util.GeocodeTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.Accounts;
import bolts.CancellationTokenSource;

/**
 * From the settings screen of a signed-up user: profile fields, an address added
 * and deleted, the avatar, the confirmation method and push, each saved to the backend stand-in; the
 * about page and its version; the account deleted; the personal data requested, downloaded and
 * deleted.
 */
public class ProfileJobsTest extends AppTest {

    /**
     * The sign-up and every server lookup use this email, so each profile and device read below is
     * for the same account.
     */
    private static final String EMAIL = "dan@example.com";

    /** The Google Geocoding web service, which can't be reached from here: every address but Atlantis lies in Brasov. */
    @Implements(GeocodeTask.class)
    public static class WebGeocoder extends ShadowPausedAsyncTask<String, Void, Pair<Double, Double>> {
        /**
         * Replaces the geocoder's web lookup so no network is needed; a null pair stands for an
         * address that can't be found.
         */
        @Implementation
        protected Pair<Double, Double> geocodeWithGoogle(String address) {
            return address.contains("Atlantis") ? null : new Pair<>(45.65, 25.6);
        }
    }

    /**
     * Reads the user through the singleton session each time, so a check sees the state left by
     * the latest save or logout rather than an earlier copy.
     */
    private static UserInfo user() {
        return CoreManager.getInstance().getSession().getUser();
    }

    private void type(Activity activity, int id, String text) throws Exception {
        type((EditText) activity.findViewById(id), text);
    }

    private void tap(Activity activity, int id) throws Exception {
        tap(activity.findViewById(id));
    }

    /**
     * Returns the account's profile as the server holds it now; once the account is deleted this
     * is null.
     */
    private JsonObject serverProfile() {
        return Accounts.profile(backend, EMAIL);
    }

    private String serverField(String name) {
        JsonObject profile = serverProfile();
        // Gives null both when the field is absent and when it is JSON null, otherwise its string
        // form, so flags come back as "true" or "false".
        return profile.has(name) && !profile.get(name).isJsonNull() ? profile.get(name).getAsString() : null;
    }

    /** Opens the address editor on a new address and types it in, from the street to the city. */
    private EditAddressActivity typeNewAddress(String city) throws Exception {
        // A maps key has to be set before the editor opens; here any non-empty value will do.
        SettingsLoader.getSettings().setProperty("app.maps.api.key", "any");
        // The id travels as a boxed Long extra, so the activity reads it back as a Long.
        EditAddressActivity edit = launch(EditAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class)
                        .putExtra("EditAddress", new Long(-2147483648L))).get();
        type(edit, R.id.afv_street, "Strada Lunga");
        type(edit, R.id.afv_street_no, "12");
        type(edit, R.id.afv_city, city);
        return edit;
    }

    private SettingsActivity openSettings() throws Exception {
        return launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
    }

    /**
     * Runs before every test, so each one starts logged in with a fresh account and a stored
     * password of secret12.
     */
    @Before
    public void signUp() throws Exception {
        CoreManager.getInstance().getSession().getSessionService().signup("Dan", "Ion", EMAIL, "secret12",
                LoginProvider.EVLETO.toString(), false, new SessionService.LoginCallback() {
                    @Override
                    public void onUserLoggedInSuccess(UserInfo u, SessionService.OrderHistoryCallback c, boolean b) {
                        // When login hands over an order-history callback, it is told straight
                        // away that the history came from the server, so the login flow does not
                        // wait for one.
                        if (c != null) {
                            c.onOrderHistoryFromServer();
                        }
                    }

                    @Override
                    public void onUserLoggedInError(ApiException e) {
                    }
                });
        // Tests depend on a logged-in user, so the setup fails here if sign-up never completes.
        assertTrue(waitFor(() -> user().isLoggedIn()));
    }

    @Test
    public void profileFieldsAreSavedToTheServer() throws Exception {
        SettingsActivity settings = openSettings();
        type(settings, R.id.sett_name, "Dan Maria");
        type(settings, R.id.sett_phone, "0722000111");
        // Leaving the screen is what sends the edits, so the server checks come after the back
        // press.
        settings.onBackPressed();

        assertTrue(waitFor(() -> "0722000111".equals(serverField("phoneNo"))));
        // The one name field is split at the space: "Dan Maria" is stored as first name "Dan" and
        // last name "Maria".
        assertTrue(waitFor(() -> "Maria".equals(serverField("LN"))));
        assertEquals("Dan", serverField("FN"));
    }

    @Test
    public void aNameSavedAloneLeavesTheEmptyPhoneUnsent() throws Exception {
        SettingsActivity settings = openSettings();
        type(settings, R.id.sett_name, "Dan Maria");
        settings.onBackPressed();

        assertTrue(waitFor(() -> "Maria".equals(serverField("LN"))));
        // Only the name was typed, so the phone stays null locally and no empty phone is sent with
        // the save.
        assertNull(user().getPhone());
    }

    @Test
    public void pushIsSwitchedOffThenOnForTheDiner() throws Exception {
        // the sign-up registered the device's token for the diner
        assertTrue(waitFor(() -> Accounts.devices(backend, EMAIL).size() == 1));
        String token = Accounts.devices(backend, EMAIL).iterator().next();
        // The same token must also be kept in the registration_id preference, since the second tap
        // registers it again.
        assertTrue(waitFor(() -> token.equals(CoreManager.getStringPref("registration_id"))));

        SettingsActivity settings = openSettings();
        tap(settings, R.id.cc_cb_push_notification);
        assertTrue(waitFor(() -> Accounts.devices(backend, EMAIL).isEmpty()));
        assertFalse(user().isPushEnabled());

        // Lets half a second of main-looper time pass, so any delayed work posted by the first
        // switch has run before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(settings, R.id.cc_cb_push_notification);
        // Switching push back on registers the very token saved at sign-up, not a new one.
        assertTrue(waitFor(() -> Accounts.devices(backend, EMAIL).contains(token)));
        assertTrue(user().isPushEnabled());
    }

    @Test
    @Config(shadows = WebGeocoder.class)
    public void anAddressIsAddedThenDeleted() throws Exception {
        EditAddressActivity edit = typeNewAddress("Brasov");
        // Next geocodes the typed address and opens the map, whose Save sends it.
        tap(edit, R.id.afv_next);
        tap(edit, R.id.amv_save);
        // The new address shows up in the profile's DelAddrs array, and getOrders holds the one
        // saved address.
        assertTrue(waitFor(() -> serverProfile().getAsJsonArray("DelAddrs").size() == 1));
        assertEquals(1, CoreManager.getInstance().getSession().getSessionService().getOrders().size());
        // the server's id reaches the saved address with the answer
        assertTrue(waitFor(() -> CoreManager.getInstance().getSession().getSessionService().getOrders().get(0).getServerId() != -1));

        // The delete editor is opened on the saved address's local id, not on its server id.
        long id = CoreManager.getInstance().getSession().getSessionService().getOrders().get(0).getLocalId();
        EditAddressActivity remove = launch(EditAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class).putExtra("EditAddress", id)).get();
        tap(remove, R.id.afv_delete);
        // Deleting asks for confirmation; the OK of the latest dialog confirms it.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.alt_ok_cnt));
        assertTrue(waitFor(() -> serverProfile().getAsJsonArray("DelAddrs").size() == 0));
        // Removing it on the server also empties the local list.
        assertTrue(CoreManager.getInstance().getSession().getSessionService().getOrders().isEmpty());
    }

    /** An address the geocoder can't find gets the apology, and the form stays for a better one. */
    @Test
    @Config(shadows = {WebGeocoder.class, HomeActivityTest.PlatformGeocoder.class})
    public void anAddressNotFoundStaysInTheForm() throws Exception {
        // The platform geocoder is also given no results, so neither lookup can place the address.
        HomeActivityTest.PlatformGeocoder.answer = Collections.emptyList();
        EditAddressActivity edit = typeNewAddress("Atlantis");
        tap(edit, R.id.afv_next);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(edit.getString(R.string.home_chosen_address_sorry_title), ShadowToast.getTextOfLatestToast());
        // the map with its Save does not open at 0,0
        settle();
        View save = edit.findViewById(R.id.amv_save);
        assertTrue(save == null || !save.isShown());
    }

    @Test
    public void confirmationByEmailIsSwitchedOff() throws Exception {
        // At sign-up the confirmation by email is on, so one tap turns it off.
        assertEquals("true", serverField("notifByEmail"));
        SettingsActivity settings = openSettings();
        tap(settings, R.id.cc_cb_email);
        settings.onBackPressed();

        assertTrue(waitFor(() -> "false".equals(serverField("notifByEmail"))));
        assertFalse(user().isNotifByEmail());
    }

    @Test
    public void anAvatarIsCroppedAndUploaded() throws Exception {
        SettingsActivity settings = openSettings();
        // Change photo opens the photo menu, whose Edit photo opens the cropper; the cropper leaves
        // its square in temp_c.png.
        tap(settings, R.id.settings_change_avatar_btn);
        // Choosing Edit photo is simulated by handing the menu item to the activity directly.
        settings.onContextItemSelected(new RoboMenuItem(R.id.edit_photo));
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The cropped file must exist before the result arrives, because the result handler reads
        // temp_c.png.
        BitmapUtils.saveBitmap(settings, "temp_c.png", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, null);

        // The upload goes through the queue of retried calls, which the worker runs every 5 s.
        Callable<Boolean> uploaded = () -> Accounts.avatar(backend, user().getAvatarId()) != null;
        // Three waits in a row stretch the time allowed across more than one run of the worker; ||
        // stops at the first that finds the avatar.
        assertTrue(waitFor(uploaded) || waitFor(uploaded) || waitFor(uploaded));
    }

    @Test
    public void theMenuLanguageIsChangedFromSettingsByItsChangeLink() throws Exception {
        // A menu translation is set up first, before the settings screen opens.
        CoreManager.getInstance().getSession().getTranslator().translateMenu(new LanguageSetting("Dan", "ro", "en", true),
                new CancellationTokenSource().getToken());
        SettingsActivity settings = openSettings();
        View screen = settings.getWindow().getDecorView();
        tap(RestaurantScreenTest.text(screen, "Change"));
        // The language is looked up by the capitalized name of "de" in the app's locale, the same
        // text the list shows.
        String german = CoreUtils.capitalize(LocaleUtils.getLanguageName("de"));
        tap(RestaurantScreenTest.row(RestaurantScreenTest.text(screen, german)));
        // The change is confirmed when the first card of the presenter reports the "de" locale.
        assertTrue(waitFor(() -> "de".equals(
                CoreManager.getInstance().getSession().getPresenter().getCards().get(0).getLocaleCode())));
    }

    @Test
    public void aboutShowsTheAppsVersion() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_about);
        // About opens DisplayViewActivity, which is then launched by hand with the same intent to
        // check its content.
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(DisplayViewActivity.class.getName(), about.getComponent().getClassName());

        DisplayViewActivity display = launch(DisplayViewActivity.class, about).get();
        ViewGroup container = display.findViewById(R.id.etc_container);
        assertTrue(container.getChildAt(0) instanceof AboutView);
        String version = ((TextView) display.findViewById(R.id.abt_version)).getText().toString();
        // The message of the assertion is the version text, so a failure shows what was displayed.
        assertTrue(version, version.contains("1.0.0.0"));
    }

    @Test
    public void theAccountIsDeletedAfterAWrongThenTheRightPassword() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_delete_account_link);
        type(settings, R.id.dps_password, "wrong-one");
        tap(settings, R.id.dps_send);
        // A wrong password keeps the user on the password step and fills the error field.
        assertTrue(waitFor(() -> ((TextView) settings.findViewById(R.id.dps_error)).length() > 0));

        // Half a second of main-looper time passes before the retry, so the error step has
        // settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        type(settings, R.id.dps_password, "secret12");
        tap(settings, R.id.dps_send);
        // The right password leads to a confirmation step whose send button performs the deletion.
        assertTrue(waitFor(() -> settings.findViewById(R.id.dcs_send) != null));
        tap(settings, R.id.dcs_send);

        assertTrue(waitFor(() -> !user().isLoggedIn()));
        assertNull(serverProfile());
        // After deletion the user is logged out, the server holds no profile and the local email
        // is empty.
        assertEquals("", user().getEmail());
    }

    @Test
    public void personalDataIsRequestedDownloadedAndDeleted() throws Exception {
        SettingsActivity settings = openSettings();
        // One link does several jobs: it first starts the request, then downloads the export, and
        // its text shows which job it does.
        TextView link = settings.findViewById(R.id.ddv_link);
        tap(link);
        type(settings, R.id.dps_password, "secret12");
        tap(settings, R.id.dps_send);
        assertTrue(waitFor(() -> settings.findViewById(R.id.dms_send) != null));
        // The confirmation asks the server to start building the export.
        tap(settings, R.id.dms_send);
        // The row asks the server each second until the export is ready.
        final String download = settings.getString(R.string.settings_downloadData_downloadFileLink);
        assertTrue(waitFor(() -> download.contentEquals(link.getText())));

        // Tapping the ready link queues one DownloadManager request for the export.
        tap(link);
        DownloadManager downloads = (DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(waitFor(() -> shadowOf(downloads).getRequestCount() == 1));
        Uri uri = shadowOf(shadowOf(downloads).getRequest(0)).getUri();
        assertTrue(uri.getPath().endsWith("/downloadAccountData"));
        // The URL carries the server's data token as its token parameter, ending in
        // /downloadAccountData.
        assertEquals(Accounts.dataToken(backend, EMAIL), uri.getQueryParameter("token"));

        tap(settings, R.id.ddv_status);
        // The status row deletes the export after its dialog is confirmed; the link then goes back
        // to offering a new one and the server drops the token.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.alt_ok_cnt));
        final String generate = settings.getString(R.string.settings_downloadData_startGeneratingLink);
        assertTrue(waitFor(() -> generate.contentEquals(link.getText())));
        assertNull(Accounts.dataToken(backend, EMAIL));
    }
}
