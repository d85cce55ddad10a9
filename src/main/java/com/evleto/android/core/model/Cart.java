/*
 * Keeps two unrelated collections: a list of user accounts and a map from account id to that
 * user's order lines. isEmpty checks only the list and hasItemsByKey only the map, so each addItem
 * overload moves just one of them; count is stored, not derived.
 */
package com.evleto.android.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cart {
    private List<UserAccount> items = new ArrayList<>();
    private Map<String, List<OrderLine>> itemsByKey = new HashMap<>();
    private int count;

    public boolean isEmpty(){
        return items.isEmpty();
    }

    public boolean hasItemsByKey() {
        return !itemsByKey.entrySet().isEmpty();
    }

    /**
     * A null user is ignored, but a non-null user's key is registered even when ol is null, so
     * hasItemsByKey can turn true with no lines; users sharing an id share one list.
     */
    public void addItem(OrderLine ol, UserAccount user) {
        if (user != null) {
            List<OrderLine> orderLines = itemsByKey.get(user.getId());
            if (orderLines == null) {
                orderLines = new ArrayList<>();
                itemsByKey.put(user.getId(), orderLines);
            }
            if (ol != null) {
                orderLines.add(ol);
            }
        }
    }

    public void addItem(UserAccount user) {
        if (user != null) {
            items.add(user);
        }
    }

    public List<UserAccount> getItems() {
        return items;
    }

    /**
     * Null for a null account or for an id never added.
     */
    public List<OrderLine> getItemsByKey(UserAccount account) {
        return account != null ? itemsByKey.get(account.getId()) : null;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
