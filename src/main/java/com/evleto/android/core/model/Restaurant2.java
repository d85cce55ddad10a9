/*
 * Contract for a restaurant: load takes a cart controller, listeners and a Bolts cancellation
 * token, and getters expose its users, menu, location and name.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.CartListener;

import java.util.List;

import bolts.CancellationToken;

public interface Restaurant2 {

    public void load(CartController c, List<CartListener> listeners,
                      CancellationToken cancellationToken);

    public List<UserAccount> getUsers();
    public Order2 getMenu();
    public Restaurant getLocation();
    public String getName();

}
