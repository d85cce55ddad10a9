/*
 * A table of distance ranges, built by parsing a semicolon-separated string or with of and
 * addRange. findRange picks the first range whose limit is above a distance, and getSummary gives
 * a text form back.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the distance ranges of a delivery zone, each with a price and a label.
 */
public class RangeTable implements Serializable {

    /**
     * Null until the first addRange, so getRanges can return null; hasRanges covers both null and
     * empty.
     */
    private List<Range> ranges;
    /**
     * The exact input text. It is kept so getSummary can return it unchanged.
     */
    private String raw;

    /**
     * The format expected here is<br>
     * [distance];[price];[label];[distance2];[price2];[label2];...<br>
     * Entries with an empty label and no positive price are skipped.
     */
    public static RangeTable parse(String value) {

        // Empty text, the literal "null" and a single field all give null rather than an empty
        // table. For "1000;5;Near;3000;0;", split drops the trailing empty field. The second entry
        // then has no label and a price of 0, so it is skipped and one range remains.
        RangeTable table = null;

        if (TextUtils.isEmpty(value) || "null".equals(value)) {
            table = null;
        } else {

            if (value != null) {

                String points[] = value.split(";");
                if (points.length > 1) {

                    table = new RangeTable();
                    table.raw = value;

                    // Steps by three and stops when no price follows a distance; a non-numeric
                    // distance or price throws NumberFormatException.
                    for (int i = 0; i + 1 < points.length; i += 3) {

                        final float dist = Float.parseFloat(points[i]);
                        final float price = Float.parseFloat(points[i + 1]);
                        final String label = i + 2 < points.length ? points[i + 2] : "";

                        if (!TextUtils.isEmpty(label) || price > 0) {
                            table.addRange(new Range(dist, price, label));
                        }
                    }
                }
            }
        }

        return table;
    }

    public void addRange(Range r) {

        if (ranges == null) {
            ranges = new ArrayList<>();
        }

        ranges.add(r);
    }

    public String getSummary() {

        String value = null;

        // Parsed text takes precedence, so ranges added after parse do not appear in the summary;
        // a table with no ranges and no text gives null.
        if (raw != null) {
            value = raw;
        } else if (ranges != null && ranges.size() > 0) {
            value = buildString();
        }

        return value;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public boolean hasRanges() {
        return ranges!=null && !ranges.isEmpty();
    }

    private String buildString() {

        StringBuilder sb = new StringBuilder();

        if (ranges != null) {

            for (Range r : ranges) {
                // Each entry ends with a semicolon, giving text such as "1000.0;5.0;Near;" that
                // parse can read back.
                sb.append(r.getMaxDistance()).append(";").append(r.getPrice()).append(";").append(r.getLabel()).append(";");
            }
        }

        return sb.toString();
    }

    /**
     * The bound is exclusive and list order decides: with limits 1000 and 3000, a distance of 1000
     * matches the second, so the ranges must ascend for the nearest one to win.
     */
    public Range findRange(double distance) {

        if (ranges != null) {

            for (final Range r : ranges) {

                if (distance < r.getMaxDistance()) {
                    return r;
                }
            }
        }

        return null;
    }

    public static RangeTable of(Range... ranges) {
        RangeTable table = new RangeTable();

        if (ranges != null) {
            for (Range r : ranges) {
                table.addRange(r);
            }
        }

        return table;
    }

    public static class Range implements Serializable {
        private float maxDistance;
        private float price;
        private String label;

        /**
         * A null label is stored as an empty string, so getLabel never returns null.
         */
        public Range(float maxDistance, float price, String label) {
            this.maxDistance = maxDistance;
            this.price = price;
            this.label = label != null ? label  : "";
        }

        public float getMaxDistance() {
            return maxDistance;
        }


        public boolean isUnlimited() {
            return maxDistance > 60000;
        }

        public float getPrice() {
            return price;
        }

        public String getLabel() {
            return label;
        }
    }
}
