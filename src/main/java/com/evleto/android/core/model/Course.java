/*
 * Holds a latitude and longitude as plain doubles, both 0 until set; being Serializable, it can be
 * written out with Java serialization.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

/**
 * Where a table stands: the coordinates the server gives for it.
 */
public class Course implements Serializable {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
