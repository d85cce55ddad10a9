/*
 * Plain holder for a contact's name, phone, email, website and address; each field has a getter
 * and a setter, none is checked, and every value stays null until it is set.
 */
package com.evleto.android.core.model;

public class ContactInfo {

    private String name;
    private String phone;
    private String email;
    private String website;

    /**
     * Address is set and read like the other four fields and is also null until setAddress runs.
     */
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWebsite() {
        return website;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
