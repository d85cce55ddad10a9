/*
 * Immutable coordinate pair used as one vertex of a Shape2 outline.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

/**
 * A point of a delivery zone outline: x is the latitude, y the longitude.
 */
public class Point2 implements Serializable {
    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
