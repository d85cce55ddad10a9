/*
 * Parses the user object into a UserInfo and an optional ProfileData, returned together as a Pair.
 * Keys are first collected into the UserInfo or into locals. Once the object closes,
 * post-processing decides the login provider, whether the access token belongs to a guest, and
 * whether to build a merchant CartItem, and finally merges the profile into the user. readUser is
 * also the entry SettingsParser uses for its nested "EndUser" object.
 */
package com.evleto.android.core.adapters;

import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.model.ProfileData;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.login.LoginProvider;
import com.evleto.android.core.utils.OrderJsonParser;

public class UserParser extends BaseJsonParser {

    private static final String TAG = UserParser.class.toString();

    @Override
    protected Object readValue(JsonReader reader) throws IOException {
        return readUser(reader);
    }

    protected Pair<UserInfo, ProfileData> readUser(JsonReader in) throws IOException {
        return parseUser(in);
    }

    private Pair<UserInfo, ProfileData> parseUser(JsonReader reader) throws IOException {
        UserInfo user = new UserInfo();
        reader.beginObject();
        boolean isGuest = false;
        boolean isMerchantUser = false;
        String merchantId = null;
        ProfileData profile = null;
        int merchantPoints = 0;
        int merchantCoupons = 0;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            } else if (field.equals("ServerUsername")) {
                user.setSessionToken(reader.nextString());
            } else if (field.equals("ServerAccessToken")) {
                user.setRefreshToken(reader.nextString());
            } else if (field.equals("HistoryTopic")) {
                user.setAvatarUrl(reader.nextString());
            } else if (field.equals("isGuestUser")) {
                isGuest = reader.nextBoolean();
            } else if (field.equals("isMerchantUser")) {
                isMerchantUser = reader.nextBoolean();
            } else if (field.equals("isLormeVoUser")) {
                // value is read and ignored
                reader.nextBoolean();
            } else if (field.equals("merchantUserId")) {
                merchantId = reader.nextString();
            } else if (field.equals("merchantCurrentPoints")) {
                merchantPoints = reader.nextInt();
            } else if (field.equals("merchantSpentPoints")) {
                merchantCoupons = reader.nextInt();
            } else if ("flags".equals(field)) {
                user.setPaymentFlags(reader.nextInt());
            } else if (field.equals("AccProfile")) {
                // The nested profile object is passed to OrderJsonParser.parseCustomer, which must
                // consume it fully.
                profile = OrderJsonParser.parseCustomer(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // The provider becomes FACEBOOK only when the user is logged in and the session token
        // contains LoginProvider.FACEBOOK.toString() anywhere; otherwise it is left unchanged.
        if (user.isLoggedIn() &&
                user.getSessionToken() != null &&
                user.getSessionToken().indexOf(LoginProvider.FACEBOOK.toString()) > -1) {
            user.setProvider(LoginProvider.FACEBOOK);
        }

        // The guest and merchant branches exclude each other, and the guest branch wins when
        // isGuest is true and an access token was read. The access token moves to the pending slot
        // and the refresh token is cleared.
        if (isGuest && user.getRefreshToken() != null) {
            user.setPendingToken(user.getRefreshToken());
            user.setRefreshToken(null);
        } else if (isMerchantUser && merchantId != null) {
            // For a merchant, the CartItem carries the merchant id, the profile email if a profile
            // was read, the session and access tokens, and both point counters; the user's refresh
            // token is then cleared.
            CartItem merchantUser = new CartItem();
            merchantUser.setCode(merchantId);
            merchantUser.setOwnerId(profile != null ? profile.getEmail() : null);
            merchantUser.setName(user.getSessionToken());
            merchantUser.setDescription(user.getRefreshToken());
            merchantUser.setReserved(merchantPoints);
            merchantUser.setCount(merchantCoupons);
            merchantUser.setFlagged(true);
            user.setAccount(merchantUser);
            user.setRefreshToken(null);
        }
        // profile is still null here when AccProfile was absent or JSON null, so the merge runs
        // only when a profile was read, after the token handling.
        if (profile != null) {
            user.updateFrom(profile);
        }
        // The second half of the pair is null when no profile was present.
        return new Pair<>(user, profile);
    }
}
