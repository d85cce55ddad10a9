/*
 * Serializable image reference that links an item id (miId) to an image value, with an optional
 * sub id.
 */
package com.evleto.android.core.image;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Image reference for an item id, with an optional sub id
 */
public class ItemImage implements Serializable {

    private String miId;
    private String img;
    private String subIdValue;

    public ItemImage(){
    }

    public ItemImage(String miId, String img) {
        this.miId = miId;
        this.img = img;
    }

    public String getImage() {
        return img;
    }

    public String getMiId() {
        return miId;
    }

    public void setMiId(String miId) {
        this.miId = miId;
    }

    public void setImage(String img) {
        this.img = img;
    }

    /**
     * Null and empty strings both count as absent here and in hasSubId, whereas ImageJsonWriter
     * omits subId only when it is null.
     */
    public boolean hasMiId(){
        return !TextUtils.isEmpty(miId);
    }

    public String getSubId() {
        return subIdValue;
    }

    public void setSubId(String subId) {
        this.subIdValue = subId;
    }

    public boolean hasSubId() { return !TextUtils.isEmpty(subIdValue); }

}
