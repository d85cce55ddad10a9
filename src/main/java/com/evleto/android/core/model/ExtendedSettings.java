/*
 * Adds five string fields to a MenuItem2, each only written through its setter here; the
 * constructor passes the delegate straight to the parent.
 */
package com.evleto.android.core.model;

public class ExtendedSettings extends MenuItem2 {
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;

    public ExtendedSettings(Named delegate) {
        super(delegate);
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }

    public void setFifth(String fifth) {
        this.fifth = fifth;
    }

}
