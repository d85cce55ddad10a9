/*
 * Serializable pair of a numeric id and a display name; CuisineCatalog indexes cuisines by this
 * id.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

public class Cuisine implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
