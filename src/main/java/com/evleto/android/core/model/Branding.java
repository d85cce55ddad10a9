/*
 * Holds a restaurant's branding: colour ints, image paths, border sizes, a title and two plate
 * specs. Only the plate setters transform input, splitting "|"-separated text into float arrays on
 * a 0..255 scale; every other setter stores its value as given. toString joins the colours, the
 * light flag, the paths and the spec arrays into one brace-wrapped string.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

public class Branding implements Serializable {

    private int firstColor;
    private int secondColor;
    private int bgColor;
    private int fgColor;
    private boolean firstColorIsLight;
    private String bgPath;
    private String logoPath;
    private String logoSquarePath;
    /**
     * The getters hand out these arrays themselves, so a caller's change to an element shows in
     * this object.
     */
    private float[] plate0Spec;
    private float[] plate1Spec;
    private int borderWidth;
    private int borderHeight;
    private String title;

    public int getFirstColor() {
        return firstColor;
    }

    public void setFirstColor(int firstColor) {
        this.firstColor = firstColor;
    }

    public int getSecondColor() {
        return secondColor;
    }

    public void setSecondColor(int secondColor) {
        this.secondColor = secondColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
    }

    public void setFirstColorIsLight(boolean firstColorIsLight) {
        this.firstColorIsLight = firstColorIsLight;
    }

    public String getBgPath() {
        return bgPath;
    }

    public void setBgPath(String bgPath) {
        this.bgPath = bgPath;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public float[] getPlate0Spec() {
        return plate0Spec;
    }

    /**
     * The text must not be null, since parseFloats splits it directly; each call replaces the
     * whole array.
     */
    public void setPlate0Spec(String values) {
        this.plate0Spec = parseFloats(values);
    }

    public float[] getPlate1Spec() {
        return plate1Spec;
    }

    public void setPlate1Spec(String values) {
        this.plate1Spec = parseFloats(values);
    }

    /** The brand's title; no reply of the server carries one, so it stays unset. */
    public String getTitle() {
        return title;
    }

    public String getLogoSquarePath() {
        return logoSquarePath;
    }

    public void setLogoSquarePath(String logoSquarePath) {
        this.logoSquarePath = logoSquarePath;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public int getBorderHeight() {
        return borderHeight;
    }

    public void setBorderHeight(int borderHeight) {
        this.borderHeight = borderHeight;
    }

    // Parses "|"-separated percentages and scales them to 0..255
    private float[] parseFloats(String specText) {
        String[] components = specText.split("\\|");
        // split drops trailing empty parts, so "50|" gives one value, while "" gives a single
        // empty part that fails to parse and ends as 0.
        float[] values = new float[components.length];

        for (int i = 0; i < values.length; ++i) {
            try {
                values[i] = Float.parseFloat(components[i]);
            } catch (NumberFormatException e) {
                // unparsable components stay 0
            }

            // Runs for every component, zeros included: "50|100" gives 50 * 255 / 100 = 127.5,
            // then 255.0.
            values[i] *= 255.0f;
            values[i] /= 100.0f;
        }
        return values;
    }

    @Override
    public String toString() {
        return "{firstColor: " + firstColor +
                ", secondColor: " + secondColor +
                ", bgColor: " + bgColor +
                ", fgColor: " + fgColor +
                ", firstColorIsLight: " + firstColorIsLight +
                ", bgPath: " + bgPath +
                ", logoPath: " + logoPath +
                ", logoSquarePath: " + logoSquarePath +
                ", plate0Spec: " + plate0Spec +
                ", plate1Spec: " + plate1Spec +
                "}";
    }
}
