/*
 * Event holds a title, subtitle, location, date, an order category, an enabled flag, an all-day
 * flag and the order status it came from. It has no logic of its own. allDay and source have
 * setters but no getters in this class.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderType;

import java.util.Date;

public class Event {

    private String title;
    private String subtitle;
    private String location;
    private Date date;
    private boolean allDay;
    private OrderType category;
    private boolean enabled;
    private Order.OrderStatus source;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public OrderType getCategory() {
        return category;
    }

    /**
     * Stores the argument as the category even though the parameter is named status.
     */
    public void setCategory(OrderType status) {
        this.category = status;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSource(Order.OrderStatus source) {
        this.source = source;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
