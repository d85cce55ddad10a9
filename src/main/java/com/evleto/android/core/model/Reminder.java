/*
 * Collects a reminder's title, body, send time, enabled flag and channel through setters; the one
 * getter, getInvoiceUrl, returns the value passed to setChannel.
 */
package com.evleto.android.core.model;

import java.util.Date;

public class Reminder  {

    private String title;
    private String body;
    private Date sendAt;
    private boolean enabled;
    private String channel;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSendAt(Date sendAt) {
        this.sendAt = sendAt;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getInvoiceUrl() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
