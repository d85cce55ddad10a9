/*
 * Mutable holder for the state of one order being put together: a status code, label, delivery
 * flag, user settings, profile options, the chosen menu section, a discount, count, limit, code
 * and notes. The restaurant catalog is the one member with no setter. Instead parseRestaurant
 * builds it from a raw string through a new CuisineMenuAdapter.
 */
package com.evleto.android.core.data;

import android.text.TextUtils;

import com.evleto.android.core.adapters.CuisineMenuAdapter;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.ProfileData;
import com.evleto.android.core.model.UserInfo;

public class OrderDetails2 {

    private int status = 0;
    private String label;
    private boolean delivery;
    private UserInfo settings;
    private ProfileData options;
    private MenuSection menu;
    private CuisineCatalog restaurant;
    private Event discount;
    private int count;
    private int limit;
    private String code;
    private String notes;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public CuisineCatalog getRestaurant() {
        return restaurant;
    }

    /**
     * Null or empty input is ignored and keeps any catalog from an earlier call; otherwise the
     * result of loadCuisines replaces it. getRestaurant therefore returns null until a non-empty
     * string has been parsed.
     */
    public void parseRestaurant(String restaurantData) {
        if (!TextUtils.isEmpty(restaurantData)) {
            restaurant = new CuisineMenuAdapter().loadCuisines(restaurantData);
        }
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public UserInfo getSettings() {
        return settings;
    }

    public void setSettings(UserInfo settings) {
        this.settings = settings;
    }

    public ProfileData getOptions() {
        return options;
    }

    public void setOptions(ProfileData options) {
        this.options = options;
    }

    public MenuSection getMenu() {
        return menu;
    }

    public void setMenu(MenuSection menu) {
        this.menu = menu;
    }

    public Event getDiscount() {
        return discount;
    }

    public void setDiscount(Event discount) {
        this.discount = discount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
