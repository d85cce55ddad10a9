/*
 * Carries profile values from the profile parser to UserInfo.updateFrom. Each stored value has two
 * getters, one per naming scheme, so getId and getFirstName both return id, and getVersion and
 * getDefaultAddressId both return version. The two lists start null and are created on the first
 * add, after which further adds append.
 */
package com.evleto.android.core.model;

import java.util.ArrayList;
import java.util.List;

public class ProfileData {
    // profileId is saved as firstName at UserInfo
    private String id;
    private String name;
    /**
     * updateFrom copies this into UserInfo's company field, which UserInfo reads back as the
     * email.
     */
    private String email;
    private String phone;
    private String token;
    private String avatar;
    private boolean verified;
    private boolean premium;
    private boolean active;
    private List<Address3> payments;
    private List<Shortcut> devices;
    /**
     * Starts at -1, which getDefaultAddressId returns until a value is set.
     */
    private int version = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<Address3> getPayments() {
        return payments;
    }

    /**
     * Appends rather than replaces, so the same list passed twice doubles its entries; getPayments
     * and getAddresses stay null until the first call, and a null argument throws from addAll.
     */
    public void addPayments(List<Address3> payments) {
        if (this.payments == null) {
            this.payments = new ArrayList<>();
        }
        this.payments.addAll(payments);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Same append rule as addPayments, for the favourites list.
     */
    public void addDevices(List<Shortcut> devices) {
        if (this.devices == null) {
            this.devices = new ArrayList<>();
        }
        this.devices.addAll(devices);
    }

    public List<Shortcut> getDevices() {
        return devices;
    }

    /**
     * False for a list never created and for an empty one; hasFavourites defers here.
     */
    public boolean hasDevices() {
        return devices != null && !devices.isEmpty();
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /*
     * The profile under the names the account code uses, on the fields the profile parser fills:
     * "FN" in id, "LN" in name, "AId" in phone, "phoneNo" in avatar, "intPhoneNo" in token,
     * "valPhone" in verified, "valEmail" in active, "notifByEmail" in premium, "defAdd" in
     * version, the delivery addresses in payments and the favourites in devices.
     */

    public String getFirstName() {
        return id;
    }

    public String getLastName() {
        return name;
    }

    public String getAvatarId() {
        return phone;
    }

    public String getPhoneNo() {
        return avatar;
    }

    public String getIntPhoneNo() {
        return token;
    }

    public boolean isPhoneValidated() {
        return verified;
    }

    public boolean isEmailValidated() {
        return active;
    }

    public boolean isNotifByEmail() {
        return premium;
    }

    public int getDefaultAddressId() {
        return version;
    }

    public List<Address3> getAddresses() {
        return payments;
    }

    public List<Shortcut> getFavourites() {
        return devices;
    }

    public boolean hasFavourites() {
        return hasDevices();
    }
}
