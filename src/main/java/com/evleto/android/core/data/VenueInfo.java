/*
 * Plain holder for a venue's contact details, address parts, coordinates and a price. Each field
 * keeps Java's default, null for text and 0.0 for numbers, until its setter runs.
 */
package com.evleto.android.core.data;

public class VenueInfo {

    private String name;
    private String phone;
    private double latitude;
    private double longitude;
    private String email;
    private String street;
    private String zipCode;
    private String city;
    private String country;
    private String website;
    /**
     * Stored as a bare double; no currency or rounding is applied here.
     */
    private double price;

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

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
