/*
 * A labelled code with a rank, built either from two strings or from a restaurant, whose name
 * becomes the label and whose id becomes the code.
 */
package com.evleto.android.core.model;

public class Shortcut {

    private String code;
    private String label;
    /**
     * Defaults to 0 and changes only through setRank.
     */
    private int rank;

    public Shortcut(String label, String code) {
        this.label = label;
        this.code = code;
    }

    public Shortcut(Restaurant restaurant) {
        this.label = restaurant.getName();
        this.code = restaurant.getId();
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    /**
     * A favourite place: the label holds the restaurant id, the code the location id.
     */
    public String getRestaurantId() {
        return label;
    }

    public String getLocationId() {
        return code;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
