/*
 * Models a delivery zone outline as a shape type plus a list of points. fromString reads the
 * server's pipe form and closes the ring, and hands any text without a pipe to parse, which reads
 * well-known text and does not close it; toWkt writes a polygon back as well-known text.
 */
package com.evleto.android.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outline of a delivery zone, read from and written to well-known text, e.g.
 * "POLYGON((lat lng, lat lng, ...))".
 */
public class Shape2 implements Serializable {

    public enum ShapeType {
        NA, POLYGON
    }

    private ShapeType type = ShapeType.NA;
    private List<Point2> points = new ArrayList<>();

    public ShapeType getType() {
        return type;
    }

    public List<Point2> getPoints() {
        return points;
    }

    /**
     * Reads the shape as the server sends it, "POLYGON|lat,lng;lat,lng;...", as a closed ring;
     * well-known text is read as parse reads it. Returns null for empty text.
     */
    public static Shape2 fromString(String value) {
        if (value == null || !value.contains("|")) {
            return parse(value);
        }
        Shape2 shape = new Shape2();
        String[] parts = value.split("\\|", 2);
        // A type other than POLYGON gives a shape of type NA with no points.
        if ("POLYGON".equalsIgnoreCase(parts[0].trim())) {
            shape.type = ShapeType.POLYGON;
            // Example: "POLYGON|1,2;3,4;5,6" gives (1,2), (3,4), (5,6) and then (1,2) again to
            // close the ring; a piece without both numbers, such as one left empty by a trailing
            // ";", is skipped.
            for (String pair : parts[1].split(";")) {
                String[] xy = pair.split(",");
                if (xy.length >= 2) {
                    shape.points.add(new Point2(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())));
                }
            }
            // The ring is closed, as in well-known text: DeliveryZone.isInside takes the edges
            // between consecutive points only.
            if (!shape.points.isEmpty()) {
                Point2 first = shape.points.get(0), last = shape.points.get(shape.points.size() - 1);
                if (first.x != last.x || first.y != last.y) {
                    shape.points.add(first);
                }
            }
        }
        return shape;
    }

    /**
     * Reads well-known text. A text that is not a polygon gives a shape of type NA with no
     * points; a null or empty text gives null.
     */
    public static Shape2 parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        Shape2 shape = new Shape2();
        String text = value.trim();
        if (text.toUpperCase().startsWith("POLYGON")) {
            shape.type = ShapeType.POLYGON;
            // Takes everything from the first "(" and drops all brackets: "POLYGON((1 2, 3 4))"
            // becomes "1 2, 3 4", read as points (1,2) and (3,4).
            String coords = text.substring(text.indexOf('(')).replace("(", "").replace(")", "");
            for (String pair : coords.split(",")) {
                String[] xy = pair.trim().split("\\s+");
                if (xy.length >= 2) {
                    shape.points.add(new Point2(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
                }
            }
        }
        return shape;
    }

    public String toWkt() {
        // Only polygons have a text form; an NA shape gives an empty string.
        if (type != ShapeType.POLYGON) {
            return "";
        }
        StringBuilder sb = new StringBuilder("POLYGON((");
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Example: points (1,2) and (3,4) are written as "POLYGON((1.0 2.0, 3.0 4.0))", since
            // doubles print with a decimal part.
            sb.append(points.get(i).x).append(' ').append(points.get(i).y);
        }
        return sb.append("))").toString();
    }
}
