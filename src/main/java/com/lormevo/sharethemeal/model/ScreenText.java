/*
 * Mutable holder for a screen's header, body and confirm and cancel labels.
 */
package com.lormevo.sharethemeal.model;

public class ScreenText {
    public String header;
    public String body;
    public String confirmLabel;
    public String cancelLabel;

}
