/*
 * Holds a saved address with its order type and token. The address is filled only by parseAddress,
 * which decodes Base64 text as UTF-8 and parses the result into an Address3.
 */
package com.evleto.android.core.data;

import android.util.Base64;

import com.evleto.android.core.adapters.LocationParser;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.OrderType;

public class SavedAddress {

    private Address3 address;
    private OrderType orderType = OrderType.UNDEFINED;
    private String token;

    public Address3 getAddress() {
        return address;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void parseAddress(String encodedAddress) {
        try {
            // Any failure in decoding, parsing or the cast is swallowed and leaves the previous
            // address, which is null if no parse has succeeded.
            address = (Address3) new LocationParser().parseString(new String(Base64.decode(encodedAddress, Base64.DEFAULT), "UTF-8"));
        } catch (Exception e) {
            // Ignore
        }
    }
}
