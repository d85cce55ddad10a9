/*
 * Holds account details set one by one, of which only two can be read: getDonationUrl returns the
 * string given to setName, and getDonationCount returns the number given to setCount.
 */
package com.evleto.android.core.model;

public class Profile {

    private String name;

    private String token;
    private String email;
    private String phone;

    private int count;

    public String getDonationUrl() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getDonationCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
