/*
 * ItemState holds the per-row state of one Order3 item: its venue kind, a code, and flags for
 * selected, ready, dirty, hidden and archived. pinned and starred are nullable Booleans. For
 * pinned, the raw value and a null-as-false view can both be read.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Venue;

public class ItemState {

    private boolean selected;
    private Venue.VenueInfo kind;
    private Order3 item;
    private boolean ready;
    private boolean dirty;
    private String code;
    /**
     * May be null when never set. getPinned returns it unchanged, null included, while isPinned
     * reads null as false.
     */
    private Boolean pinned;
    /**
     * Nullable like pinned, but the only getter here maps null to false, so "unset" and false
     * cannot be told apart.
     */
    private Boolean starred;
    private boolean hidden;
    private boolean archived;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Venue.VenueInfo getKind() {
        return kind;
    }

    public void setKind(Venue.VenueInfo kind) {
        this.kind = kind;
    }

    public Order3 getItem() {
        return item;
    }

    public void setItem(Order3 item) {
        this.item = item;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean getPinned() {

        return pinned;
    }

    public Boolean isPinned() {
        return this.pinned != null && this.pinned;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getStarred() {
        return this.starred != null && this.starred;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
