/*
 * Checks account rules against the backend the app talks to in AppTest: what sign-up validation
 * lets through, which profile fields a save sends, what logout and logoutKeepingProfile reset, and
 * how an address survives a save and a fresh login. signUp registers through the session service
 * and waits until the session user is logged in. serverField reads one field of the server-side
 * profile by name through Accounts.profile. Tests that need an account call signUp first, because
 * the later session calls act on the logged-in user.
 */
package com.evleto.android.core.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.evleto.android.AppTest;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.ui.login.LoginProvider;
import com.evleto.android.core.ui.login.SignupSubmitListener;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Accounts;

/**
 * The rules the account jobs rest on: what the sign-up forms let through, which profile parts the
 * change flags send, and what logout resets.
 */
public class AccountRulesTest extends AppTest {

    private static final String EMAIL = "eva@example.com";

    private static SessionService session() {
        return CoreManager.getInstance().getSession().getSessionService();
    }

    private static UserInfo user() {
        return CoreManager.getInstance().getSession().getUser();
    }

    /**
     * On success the callback calls onOrderHistoryFromServer when a history callback is passed.
     * Errors are ignored, so a failed sign-up shows only as waitFor returning false.
     */
    private void signUp() throws Exception {
        session().signup("Eva", "Lup", EMAIL, "secret12", LoginProvider.EVLETO.toString(), false,
                new SessionService.LoginCallback() {
                    @Override
                    public void onUserLoggedInSuccess(UserInfo u, SessionService.OrderHistoryCallback c, boolean b) {
                        if (c != null) {
                            c.onOrderHistoryFromServer();
                        }
                    }

                    @Override
                    public void onUserLoggedInError(ApiException e) {
                    }
                });
        assertTrue(waitFor(() -> user().isLoggedIn()));
    }

    private String serverField(String name) {
        JsonObject profile = Accounts.profile(backend, EMAIL);
        // has() alone is not enough: a field present but holding JSON null would throw in
        // getAsString, so both cases give null.
        return profile.has(name) && !profile.get(name).isJsonNull() ? profile.get(name).getAsString() : null;
    }

    @Test
    public void signupWithAMalformedEmailSendsNothing() throws Exception {
        // With startWithLogin set to false, the activity shows the form with the cs_ fields that
        // are filled below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("startWithLogin", false);
        LoginActivity activity = launch(LoginActivity.class, intent).get();
        type((EditText) activity.findViewById(R.id.cs_name), "Eva Lup");
        type((EditText) activity.findViewById(R.id.cs_email), "eva@example");
        type((EditText) activity.findViewById(R.id.cs_password), "secret12");
        tap(activity.findViewById(R.id.cs_done));

        // The email has no domain suffix, so its field gets an error, no profile exists on the
        // server for that address, and the user stays logged out.
        assertNotNull(((EditText) activity.findViewById(R.id.cs_email)).getError());
        assertNull(Accounts.profile(backend, "eva@example"));
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void aNewPasswordThatDiffersFromItsConfirmationIsNotSent() throws Exception {
        // The listener is built on two free-standing EditTexts, with no activity, and clicked
        // once. settle then lets any queued work run before the checks.
        EditText password = new EditText(RuntimeEnvironment.getApplication());
        EditText confirm = new EditText(RuntimeEnvironment.getApplication());
        password.setText("another34");
        confirm.setText("another43");
        final boolean[] answered = {false};
        new SignupSubmitListener(password, confirm, new SessionService.ResetPasswordCallback() {
            @Override
            public void onResetPasswordRequestSuccess() {
                answered[0] = true;
            }

            @Override
            public void onResetPasswordRequestError(ApiException e) {
                answered[0] = true;
            }
        }, new SignupSubmitListener.ValidationSource() {
            @Override
            public String getEmail() {
                return EMAIL;
            }

            @Override
            public String getValidationCode() {
                return "1234";
            }
        }, null).onClick(new Button(RuntimeEnvironment.getApplication()));
        settle();

        // Mismatched passwords put the error on the confirmation field, and neither callback runs,
        // so no request was sent or answered.
        assertNotNull(confirm.getError());
        assertFalse(answered[0]);
    }

    @Test
    public void onlyTheFlaggedProfilePartsGoToTheServer() throws Exception {
        signUp();
        UserInfo changed = user();
        changed.setFirstName("Evelina");
        changed.setPhoneNo("0733000222");
        // 1 is the name; 4, the phone, is not set.
        session().saveUserAndTrack(changed, true, 1);

        // The server gets the new first name under FN while phoneNo stays absent, yet the local
        // user keeps the new phone number.
        assertTrue(waitFor(() -> "Evelina".equals(serverField("FN"))));
        assertNull(serverField("phoneNo"));
        assertEquals("0733000222", user().getPhoneNo());
    }

    @Test
    public void logoutDropsTheAccountAddressesAndGroupState() throws Exception {
        signUp();
        session().saveAddressWithTagOption(user(), new Address3("Strada Lunga", "12", "Brasov", "500001", "RO"), null, false, null);
        // The group-order flag is set by hand so the test can see logout clear it. The saved
        // address is what getOrders returns, hence one entry before logout.
        CoreManager.putBooleanPref("GroupOrderCreated", true);
        assertEquals(1, session().getOrders().size());

        session().logout();

        assertFalse(user().isLoggedIn());
        assertTrue(session().getOrders().isEmpty());
        assertFalse(CoreManager.getBooleanPref("GroupOrderCreated", false));
        assertNull(CoreManager.getPreferences().getString("serverAccessToken", null));
    }

    @Test
    public void anAddressKeepsItsFieldsAndPositionThroughASaveAndAReload() throws Exception {
        signUp();
        // as the address editor fills it: the number in city, the city in state, the zip in country,
        // the geocoded position in latitude and longitude, the pin in accuracy and altitude
        Address3 home = new Address3();
        home.setStreet("Strada Lunga");
        home.setCity("12");
        home.setState("Brasov");
        home.setCountry("500001");
        home.setLatitude(45.65);
        home.setLongitude(25.6);
        home.setAccuracy(45.651);
        home.setAltitude(25.601);
        // Waiting for a server id other than -1 makes sure the address reached the server before
        // logout. Without it, the reload after login could find nothing.
        session().saveAddressWithTagOption(user(), home, null, true, null);
        assertTrue(waitFor(() -> session().getOrders().get(0).getServerId() != -1));

        session().logout();
        final boolean[] back = new boolean[1];
        // Logging in again reloads the addresses from the server. The wait needs both the callback
        // flag and the one address in getOrders, because the list may fill after the callback.
        session().login(EMAIL, "secret12", new SessionService.LoginCallback() {
            @Override
            public void onUserLoggedInSuccess(UserInfo u, SessionService.OrderHistoryCallback c, boolean b) {
                if (c != null) {
                    c.onOrderHistoryFromServer();
                }
                back[0] = true;
            }

            @Override
            public void onUserLoggedInError(ApiException e) {
            }
        });
        assertTrue(waitFor(() -> back[0] && session().getOrders().size() == 1));

        Address3 reloaded = session().getOrders().get(0);
        // The getters read back under their own names what the editor stored: city returns as the
        // street number, country as the zip code, and accuracy and altitude keep the pin exactly.
        assertEquals("Strada Lunga", reloaded.getStreet());
        assertEquals("12", reloaded.getStreetNumber());
        assertEquals("Brasov", reloaded.getState());
        assertEquals("500001", reloaded.getZipCode());
        assertEquals(45.651, reloaded.getAccuracy(), 1e-9);
        assertEquals(25.601, reloaded.getAltitude(), 1e-9);
    }

    @Test
    public void logoutKeepingTheProfileKeepsNameAndEmail() throws Exception {
        signUp();

        // Unlike logout, logoutKeepingProfile ends the login but leaves the first name and email
        // on the user.
        session().logoutKeepingProfile();

        assertFalse(user().isLoggedIn());
        assertEquals("Eva", user().getFirstName());
        assertEquals(EMAIL, user().getEmail());
    }
}
