/*
 * Holds a group identifier with the list of orders that belong to it; the id is a boxed Long, so
 * it stays null until set.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Order;

import java.util.List;

public class OrderGroup {

    private Long groupId;
    private List<Order> orders;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}
