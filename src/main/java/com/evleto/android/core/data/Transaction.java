/*
 * Transaction is a serializable record of one entry: an id, a date, a memo, a code and a note,
 * plus a DeliveryState view, a Labelled kind and the Order3 product. Separate boolean flags cover
 * visible, synced, pending, cancelled, deleted, reviewed, refunded, expired and locked. It has
 * only getters and setters, with no checks and no link between the flags.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Labelled;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.ui.join.DeliveryState;

import java.io.Serializable;
import java.util.Date;

public class Transaction implements Serializable {

    private String id;
    private Date date;
    private String memo;
    private String code;
    /**
     * Serialized with the transaction, so the DeliveryState held here must be serializable.
     */
    private DeliveryState view;
    private boolean visible;
    private Labelled kind;
    private String note;
    private boolean synced;
    private boolean pending;
    /**
     * Each flag has its own setter and nothing keeps them consistent. A transaction can be both
     * pending and cancelled, or refunded without being reviewed, so callers must check the
     * combinations they rely on.
     */
    private boolean cancelled;
    private boolean deleted;
    private boolean reviewed;
    private boolean refunded;
    private boolean expired;
    private boolean locked;


    /**
     * Serialized with the rest, so the Order3 set here must be serializable too.
     */
    private Order3 product;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DeliveryState getView() {
        return view;
    }

    public void setView(DeliveryState view) {
        this.view = view;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Labelled getKind() {
        return kind;
    }

    public void setKind(Labelled kind) {
        this.kind = kind;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    public boolean isRefunded() {
        return refunded;
    }

    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }


    public Order3 getProduct() {
        return product;
    }

    public void setProduct(Order3 product) {
        this.product = product;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
