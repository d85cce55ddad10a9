/*
 * Models a delivery area with a distance-based range table, an optional polygon shape, a fee, a
 * sort order and an estimated delivery time. Zones are built from a pipe-separated string by
 * parse. findZone returns the first zone in a list whose polygon holds a coordinate, using an
 * even-odd ray crossing test in isInside and crossesEdge.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.utils.CoreUtils;

import java.io.Serializable;
import java.util.List;

public class DeliveryZone implements Serializable {

    final private static String TAG = "s";

    private String name;
    private String color;
    private String label;

    private float deliveryFee = 0f;

    private int sortOrder;

    private RangeTable ranges;
    private Shape2 shape;

    private int estimatedMinutes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Delegates to RangeTable.findRange, which returns the first range whose maximum distance is
     * above the given one; null when no table is set.
     */
    public RangeTable.Range findRange(double distance) {
        return ranges != null ? ranges.findRange(distance) : null;
    }

    public boolean covers(double distance) {

        return ranges != null && (ranges.findRange(distance) != null);
    }

    public RangeTable getRanges() {
        return ranges;
    }

    public void setRanges(RangeTable ranges) {
        this.ranges = ranges;
    }

    public Shape2 getShape() {
        return shape;
    }

    public void setShape(Shape2 shape) {
        this.shape = shape;
    }

    public float getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(float fee) {
        this.deliveryFee = fee;
    }

    public int getEstimatedMinutes() {
        return estimatedMinutes;
    }

    /**
     * Set estimated delivery time in minutes.
     */
    public void setEstimatedMinutes(int estimatedMinutes) {
        this.estimatedMinutes = estimatedMinutes;
    }

    /**
     * Only polygon shapes count; latitude becomes the point's x and longitude its y, so polygon
     * points must use the same order.
     */
    public boolean contains(double latitude, double longitude) {
        if (shape == null || shape.getType() != Shape2.ShapeType.POLYGON) {
            return false;
        } else {
            return isInside(new Point2(latitude, longitude), shape.getPoints());
        }
    }

    /**
     * Fields in order: a leading integer that must be at least 3, a max distance and a price for a
     * fallback range, the sort order, an ignored field, a RangeTable string, minutes and fee. For
     * "3|5000|10|2|x|1000;5;A|30|4.5" the ranges come from "1000;5;A", with 30 minutes and a fee
     * of 4.5. Without the sixth field, the table holds only the 5000/10 range. A null value or a
     * leading integer below 3 gives an empty zone.
     */
    public static DeliveryZone parse(String value) {

        DeliveryZone zone = new DeliveryZone();

        if(value==null) {
            return zone;
        }

        final String points[] = value.split("\\|");

        if (points.length > 1 && Integer.parseInt(points[0]) >= 3) {

            final RangeTable.Range r = new RangeTable.Range(
                    Float.parseFloat(points[1]),
                    Float.parseFloat(points[2]), null);

            int i = 3;

            zone.setSortOrder(Integer.parseInt(points[i++]));

            // the field after the sort order is not used here
            if(points.length > i) {
                i++;
            }

            if(points.length > i) {
                zone.setRanges(RangeTable.parse(points[i++]));
            } else {
                zone.setRanges( RangeTable.of(r));
            }

            if(points.length > i) {

                final String textDeliveryTime = points[i++];

                try {
                    // A non-numeric time is logged and the minutes stay 0; the fee below follows
                    // the same rule and keeps 0.
                    final int estimatedMinutes = Integer.parseInt(textDeliveryTime);
                    zone.setEstimatedMinutes(estimatedMinutes);
                } catch(NumberFormatException e) {
                    CoreUtils.logDebug(TAG, e.getMessage());
                }
            }

            if(points.length > i) {

                final String textFee = points[i++];

                try {
                    final float fee = Float.parseFloat(textFee);
                    zone.setDeliveryFee(fee);
                } catch (NumberFormatException e) {
                    CoreUtils.logDebug(TAG, e.getMessage());
                }
            }

        }

        return zone;
    }

    /**
     * A latitude or longitude of exactly 0 returns null without checking any zone; when several
     * zones match, list order decides.
     */
    public static DeliveryZone findZone(List<DeliveryZone> zones, double latitude, double longitude) {

        if(latitude != 0 && longitude!=0 && zones!=null) {
            for(DeliveryZone z : zones) {
                if(z.contains(latitude, longitude)) {
                    return z;
                }
            }
        }

        return null;
    }

    /**
     * Counts the edges between consecutive points that a ray from the target crosses, and an odd
     * count means inside. Only pairs i and i+1 are tested, so the last point must repeat the first
     * for the closing edge to count. A list of fewer than two points gives false.
     */
    public static boolean isInside(Point2 target, List<Point2> points) {

        int intersectionCount = 0;

        for (int i = 0; i < points.size() - 1; i ++) {

            final Point2 start = points.get(i);
            final Point2 end = points.get(i + 1);

            if (crossesEdge(target, start, end)) {
                intersectionCount++;
            }
        }

        return intersectionCount % 2 == 1;
    }

    private static boolean crossesEdge(Point2 target, Point2 p1, Point2 p2) {

        double x1 = p1.x;
        double x2 = p2.x;
        double y1 = p1.y;
        double y2 = p2.y;
        double x = target.x;
        double y = target.y;

        if (x1 > x2) { // make sure p1 is below p2
            x1 = p2.x;
            x2 = p1.x;
            y1 = p2.y;
            y2 = p1.y;
        }

        if (x  == x1 || x == x2) {  // If the target is on a level with p1 or p2, add a small value so that the computation of intersection can be executed.
            x += 0.00000001;
        }

        // The edge is missed when the target lies outside its x span or beyond its larger y, since
        // the ray runs toward increasing y.
        if (x  > x2 || x < x1 || y > Math.max(y1, y2)) {
            return false;
        }

        if (y < Math.min(y1, y2)) { // the target lies before both ends of the edge
            return true;
        }

        // Compares the slope from the lower end to the target with the slope of the edge. When the
        // target's y equals y1, k1 is infinity and the edge counts as crossed.
        Double k1 = null;
        Double k2 = y1 != y2 ? ((x2 - x1) / (y2 - y1)) : Double.POSITIVE_INFINITY;

        k1 = y1 != y ? (x - x1) / (y - y1) : Double.POSITIVE_INFINITY;

        return k1 >= k2;
    }
}
