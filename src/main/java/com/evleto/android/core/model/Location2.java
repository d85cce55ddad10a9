/*
 * Plain holder for one hotel location that orders can be delivered to: its id, name, code,
 * surcharge, an Address3 and a back reference to its ItemCatalog. All of these are set through
 * setters, and code and source have no getters.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

/**
 * One location of a hotel (a building or wing) orders can be delivered to, with its address and
 * the surcharge for delivering there.
 */
public class Location2 implements Serializable {

    private String id;
    private String name;
    private String code;
    private int surcharge;
    private Address3 address;
    /**
     * Points back to the owning ItemCatalog, which lists this location in turn; serializing either
     * one writes both, and Java serialization handles the cycle.
     */
    private ItemCatalog source;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(int surcharge) {
        this.surcharge = surcharge;
    }

    public Address3 getAddress() {
        return address;
    }

    public void setAddress(Address3 address) {
        this.address = address;
    }

    /**
     * The hotel this location belongs to.
     */
    public void setSource(ItemCatalog source) {
        this.source = source;
    }
}
