/*
 * Plain holder for one advert's fields, filled through setters and read through getters whose
 * names differ from the fields. getSubtitle gives description, getMoreText gives link and
 * getImageUrl gives image; nothing is checked or derived.
 */
package com.evleto.android.core.model;

/**
 * An advert shown on the home screen: a title, a text, a picture and a link to read more.
 */
public class AdCampaign {

    private String id;
    private String title;
    private String description;
    private String link;
    private String linkUrl;
    private String image;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The text under the title.
     */
    public String getSubtitle() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The label of the read-more link.
     */
    public String getMoreText() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * The target the read-more label opens, kept apart from the label itself, which is held in
     * link.
     */
    public String getMoreUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getImageUrl() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
