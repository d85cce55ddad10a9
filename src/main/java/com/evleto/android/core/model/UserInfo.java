/*
 * Holds the user's profile, server tokens, login provider and two bit masks, and derives the login
 * state from them. Many fields serve two names, as the block comment before the aliases explains,
 * so a value set under one name is read under the other; setServerUsername and getSessionToken,
 * for instance, share sessionToken. Logged in means both tokens are held or a linked account is
 * flagged, and a guest is a logged-out user with a pending token. flags carries NotificationType
 * bits and paymentFlags carries PaymentFlag bits, and their plain setters replace either mask
 * wholesale.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.evleto.android.core.ui.login.AuthMode;
import com.evleto.android.core.ui.login.LoginProvider;
import com.evleto.android.core.utils.CoreUtils;

import java.io.Serializable;

public class UserInfo implements Labelled, Serializable {
    private String firstName;
    private String lastName;
    private String nickname;
    private String phone;
    private String company;
    private String address;
    private boolean verified;
    private boolean marketingOptIn;
    private boolean newsletter;
    /**
     * -1 until a sync time is set.
     */
    private long lastSyncTime = -1;
    private CartItem account;
    /**
     * Bit sum of NotificationType codes; getFlags, getConfirmationMethod and getNotificationFlags
     * all read it.
     */
    private int flags = NotificationType.NA.getCode();
    private String sessionToken;
    private String refreshToken;
    private String avatarUrl;
    private String deviceId;
    private LoginProvider provider;
    private String pendingToken;
    private boolean hasPassword;
    private AuthMode loginType;
    private int paymentFlags;
    private long defaultAddressId = -1L;
    private boolean specifiedByUser;
    private boolean newAccount;
    private String tableTopicId;

    /**
     * The device's user id, the same value as {@link #getDeviceId()}.
     */
    public String getLogin() {
        return deviceId;
    }

    public void setLogin(String login) {
        this.deviceId = login;
    }

    /**
     * Prefers the session token when both tokens are present, then the linked account's name, then
     * the login; returns null when none of these is set.
     */
    public String getDisplayName() {
        if (hasTokens()) {
            return getSessionToken();
        } else if (hasAccount()) {
            return getAccount().getName();
        } else {
            return getLogin();
        }
    }

    /**
     * For Labelled, the code is the first name and the description the last name; isNewUser reads
     * the names through these two.
     */
    @Override
    public String getCode() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Splits at the first space only: "a b c" gives first name "a" and last name "b c", and a
     * leading space gives an empty first name. A name without a space sets only the first name and
     * keeps the old last name; null, empty or blank input changes nothing.
     */
    public void setFullName(String fullName) {
        if (!TextUtils.isEmpty(fullName) && !TextUtils.isEmpty(fullName.trim())) {
            String[] nameParts = fullName.split(" ");
            if (fullName.indexOf(" ") > -1) {
                String firstName = fullName.substring(0, fullName.indexOf(" "));
                String lastName = fullName.substring(fullName.indexOf(" ") + 1);
                setFirstName(firstName);
                setLastName(lastName);
            } else {
                setFirstName(fullName);
            }
        }
    }

    @Override
    public String getDescription() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public String getName() {
        return CoreUtils.joinWithSpace(firstName, lastName);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isMarketingOptIn() {
        return marketingOptIn;
    }

    public void setMarketingOptIn(boolean marketingOptIn) {
        this.marketingOptIn = marketingOptIn;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public CartItem getAccount() {
        return account;
    }

    public void setAccount(CartItem account) {
        this.account = account;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasPushFlag() {
        return (flags & NotificationType.PUSH.getCode()) != 0;
    }

    public boolean hasEmailFlag() {
        return (flags & NotificationType.EMAIL.getCode()) != 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Clears the type's bits first, then sets them only if isOn. With a single-bit code 2 and
     * flags 6, off gives 4 and on gives 6, and repeating either call leaves that result.
     */
    public void setFlag(NotificationType type, boolean isOn) {
        if ((flags & type.getCode()) != 0) {
            flags -= type.getCode();
        }
        if (isOn) {
            flags |= type.getCode();
        }
    }

    /**
     * Both tokens must be non-null; one alone is not enough unless a linked account is flagged.
     */
    public boolean isLoggedIn() {
        return hasTokens() || (account != null && account.isFlagged());
    }

    public boolean isLoggedOut() {
        return !isLoggedIn();
    }

    /**
     * The pending token counts only while logged out, so it is ignored here once the user logs in,
     * even if it is still stored.
     */
    public boolean hasPendingToken() {
        return isLoggedOut() && pendingToken != null;
    }

    /**
     * True for the literal first name "NewUser", or when both first and last names are null or
     * empty; && binds before ||.
     */
    public boolean isNewUser() {
        return "NewUser".equals(getCode())
                || TextUtils.isEmpty(getCode()) && TextUtils.isEmpty(getDescription());
    }

    public boolean hasAccount() {
        return account != null;
    }

    /**
     * Without copyAll this only links the account, like the one-argument setter. With copyAll it
     * also overwrites the email (company), first and last name from the account's owner id,
     * section and group; a null account clears the link and keeps the names.
     */
    public void setAccount(CartItem account, boolean copyAll) {
        this.account = account;
        if (account != null && copyAll) {
            this.company = account.getOwnerId();
            this.firstName = account.getSection();
            this.lastName = account.getGroup();
        }
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Checks both tokens; isLoggedIn and getDisplayName build on it.
     */
    public boolean hasTokens() {
        return getRefreshToken() != null && getSessionToken() != null;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmailFlag(boolean emailFlag) {
        setFlag(NotificationType.EMAIL, emailFlag);
    }

    /**
     * Each string copies only when the profile value is non-null, so a partial profile keeps
     * earlier values; the three booleans always copy, so a profile that never set them turns phone
     * validation, email validation and the email flag off. A null profile changes nothing.
     */
    public void updateFrom(ProfileData profileData) {
        if (profileData != null) {
            firstName = profileData.getId() != null ? profileData.getId() : firstName;
            lastName = profileData.getName() != null ? profileData.getName() : lastName;
            company = profileData.getEmail() != null ? profileData.getEmail() : company;
            nickname = profileData.getPhone() != null ? profileData.getPhone() : nickname;
            phone = profileData.getAvatar() != null ? profileData.getAvatar() : phone;
            address = profileData.getToken() != null ? profileData.getToken() : address;
            marketingOptIn = profileData.isVerified();
            newsletter = profileData.isActive();
            setEmailFlag(profileData.isPremium());
        }
    }

    public LoginProvider getProvider() {
        return provider;
    }

    public void setProvider(LoginProvider provider) {
        this.provider = provider;
    }

    public boolean isFacebookLogin() {
        return provider == LoginProvider.FACEBOOK;
    }

    /**
     * isFacebookLoggedIn and isFacebookLoggedOut both need a login and the Facebook provider and
     * differ only in hasPassword, so at most one is true and both are false while logged out.
     */
    public boolean isFacebookLoggedIn() {
        return isLoggedIn() && isFacebookLogin() && hasPassword();
    }

    public boolean isFacebookLoggedOut() {
        return isLoggedIn() && isFacebookLogin() && !hasPassword();
    }

    public String getPendingToken() {
        return pendingToken;
    }

    public void setPendingToken(String pendingToken) {
        this.pendingToken = pendingToken;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public AuthMode getLoginType() {
        return loginType;
    }

    public void setLoginType(AuthMode loginType) {
        this.loginType = loginType;
    }

    public int getPaymentFlags() {
        return paymentFlags;
    }

    public void setPaymentFlags(int paymentFlags) {
        this.paymentFlags = paymentFlags;
    }

    /**
     * Only sets bit 14; nothing here clears it except replacing the whole mask through
     * setPaymentFlags or setUserFlags.
     */
    public void enableSplitPayments() {
        this.paymentFlags = paymentFlags | PaymentFlag.USED_SPLIT_PAYMENTS_WITH_EXTRA_AMOUNT.getValue();
    }

    public boolean isSplitPaymentsEnabled() {
        return (paymentFlags & PaymentFlag.USED_SPLIT_PAYMENTS_WITH_EXTRA_AMOUNT.getValue()) != 0;
    }

    /**
     * Sets or clears bit 15 alone: flags 0x4000 with true gives 0xC000, and false then gives
     * 0x4000 again.
     */
    public void setLastOrderByCard(boolean isByCard) {
        if (isByCard) {
            this.paymentFlags = paymentFlags | PaymentFlag.LAST_ORDER_PAYED_BY_CARD.getValue();
        } else {
            this.paymentFlags = paymentFlags & ~PaymentFlag.LAST_ORDER_PAYED_BY_CARD.getValue();
        }

    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    /**
     * The data bits 16 and 17 have no setter of their own; they arrive through setPaymentFlags or
     * setUserFlags.
     */
    public boolean isDataRequested() {
        return (paymentFlags & PaymentFlag.DATA_REQUESTED.getValue()) != 0;
    }

    public boolean isDataGenerated() {
        return (paymentFlags & PaymentFlag.DATA_GENERATED.getValue()) != 0;
    }

    /*
     * The profile fields under the names the account code uses. The fields hold them as the
     * profile parser fills them (see updateFrom): the email in company, the avatar id in
     * nickname, the phone number in phone, the international number in address, the phone and
     * email validation in marketingOptIn and newsletter; the server's "ServerUsername",
     * "ServerAccessToken", "HistoryTopic" and "flags" in sessionToken, refreshToken, avatarUrl
     * and paymentFlags; a guest's token in pendingToken.
     */

    public String getUserId() {
        // Same field as getLogin and getDeviceId, so setLogin and setDeviceId both change it.
        return deviceId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return getName();
    }

    public String getEmail() {
        return company;
    }

    public void setEmail(String email) {
        this.company = email;
    }

    public String getAvatarId() {
        return nickname;
    }

    public void setAvatarId(String avatarId) {
        this.nickname = avatarId;
    }

    public String getPhoneNo() {
        return phone;
    }

    public void setPhoneNo(String phoneNo) {
        this.phone = phoneNo;
    }

    public String getIntPhoneNo() {
        return address;
    }

    public void setIntPhoneNo(String intPhoneNo) {
        this.address = intPhoneNo;
    }

    public boolean isPhoneValidated() {
        return marketingOptIn;
    }

    public void setPhoneValidated(boolean phoneValidated) {
        this.marketingOptIn = phoneValidated;
    }

    public boolean isEmailValidated() {
        return newsletter;
    }

    public void setEmailValidated(boolean emailValidated) {
        this.newsletter = emailValidated;
    }

    /**
     * Reads verified, a different field from isEmailValidated, which reads newsletter.
     */
    public boolean isEmailVerified() {
        return verified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.verified = emailVerified;
    }

    /**
     * Goes through the EMAIL bit in flags rather than a field of its own, so setFlags and
     * setConfirmationMethod also change it.
     */
    public boolean isNotifByEmail() {
        return hasEmailFlag();
    }

    public void setNotifByEmail(boolean notifByEmail) {
        setEmailFlag(notifByEmail);
    }

    /**
     * The NotificationType bits the user is told through.
     */
    public int getConfirmationMethod() {
        return flags;
    }

    public void setConfirmationMethod(int confirmationMethod) {
        this.flags = confirmationMethod;
    }

    public int getNotificationFlags() {
        return flags;
    }

    public void setConfirmationFlag(NotificationType type, boolean isOn) {
        setFlag(type, isOn);
    }

    /**
     * isPushConfirmation and isPushEnabled read the same PUSH bit.
     */
    public boolean isPushConfirmation() {
        return hasPushFlag();
    }

    public boolean isPushEnabled() {
        return hasPushFlag();
    }

    public long getDefaultAddressId() {
        return defaultAddressId;
    }

    /**
     * The local id of the default delivery address; -1 for none.
     */
    public void setDefaultAddressId(long defaultAddressId) {
        this.defaultAddressId = defaultAddressId;
    }

    /**
     * Whether the user typed the name in rather than it being made up for the device.
     */
    public boolean isSpecifiedByUser() {
        return specifiedByUser;
    }

    public void setSpecifiedByUser(boolean specifiedByUser) {
        this.specifiedByUser = specifiedByUser;
    }

    public String getServerUsername() {
        return sessionToken;
    }

    public void setServerUsername(String serverUsername) {
        this.sessionToken = serverUsername;
    }

    public String getServerAccessToken() {
        return refreshToken;
    }

    public void setServerAccessToken(String serverAccessToken) {
        this.refreshToken = serverAccessToken;
    }

    public String getHistoryTopicId() {
        return avatarUrl;
    }

    public void setHistoryTopicId(String historyTopicId) {
        this.avatarUrl = historyTopicId;
    }

    public String getTableTopicId() {
        return tableTopicId;
    }

    public void setTableTopicId(String tableTopicId) {
        this.tableTopicId = tableTopicId;
    }

    public String getGuestAccessToken() {
        return pendingToken;
    }

    public void setGuestAccessToken(String guestAccessToken) {
        this.pendingToken = guestAccessToken;
    }

    public int getUserFlags() {
        return paymentFlags;
    }

    /**
     * Replaces all payment bits at once, including the split-payment and card bits set by the
     * methods above.
     */
    public void setUserFlags(int userFlags) {
        this.paymentFlags = userFlags;
    }

    public LoginProvider getLoginProvider() {
        return provider;
    }

    public void setLoginProvider(LoginProvider provider) {
        this.provider = provider;
    }

    public void setAuthMode(AuthMode authMode) {
        this.loginType = authMode;
    }

    public void setNewAccount(boolean newAccount) {
        this.newAccount = newAccount;
    }

    /**
     * Known to the server by this device's id; the checkout asks for a login where one is needed.
     */
    public boolean isSignedIn() {
        // Depends only on the device id, not on the tokens, so it can be true while isLoggedIn is
        // false.
        return getUserId() != null;
    }

    public boolean isSocialLogin() {
        return isFacebookLogin();
    }

    /**
     * Neither logged in nor holding a guest account.
     */
    public boolean isAnonymous() {
        // While logged out, the pending token splits users between this and isGuest, so exactly
        // one of them holds; both are false once logged in.
        return isLoggedOut() && pendingToken == null;
    }

    /**
     * Logged out but ordering with a guest account the server made.
     */
    public boolean isGuest() {
        return hasPendingToken();
    }

    /**
     * Unlike isGuest, ignores login state, so it stays true after a login while the guest token is
     * still stored.
     */
    public boolean isGuestCreated() {
        return pendingToken != null;
    }

    /**
     * Bits 14 to 17 of paymentFlags; all four set gives 0x3C000.
     */
    public enum PaymentFlag {
        USED_SPLIT_PAYMENTS_WITH_EXTRA_AMOUNT(1 << 14),
        LAST_ORDER_PAYED_BY_CARD(1 << 15),
        DATA_REQUESTED(1 << 16),
        DATA_GENERATED(1 << 17);

        private PaymentFlag(int value) {
            this.value = value;
        }

        int value;

        public int getValue() {
            return value;
        }
    }
}
