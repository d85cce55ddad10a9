/*
 * RequestRecord is a serializable record of one request between a requester and a granter. Each
 * side has names, target ids, a title, a reference and a message code; the requester also has an
 * account id. The record adds the operation, invocation time, location, coordinates, coupon,
 * flags, a table pointer and an order kind. toString writes all of this as three bracketed
 * sections for debugging.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderType;

import java.io.Serializable;
import java.util.Date;

public class RequestRecord implements Serializable {

    public String id;
    public String requesterFirstName;

    public String requesterLastName;

    public String requesterAccountId;
    public String requesterTargetId;
    public String requesterTitle;
    public String requesterTargetRef;
    public String requesterMessageCode;

    public String granterId;
    public String granterFirstName;
    public String granterLastName;
    public String granterTargetId;
    public String granterTitle;
    public String granterTargetRef;
    public String granterMessageCode;

    public int operation;

    public Date invokedAt;

    public String locationName;

    public String locationId;

    public RequestRecord () {
        // Starts kind at UNDEFINED so a new record never has a null kind.
        kind = OrderType.UNDEFINED;
    }

    public double latitude;

    public double longitude;

    public boolean couponRequiresUser;

    public int flags;

    public OrderType kind;

    /**
     * Serializing a record writes this field too, so the object set here must itself be
     * serializable, or writing fails at runtime.
     */
    public Order3 coupon;


    public String tablePointer;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Fields are written as short tags separated by "|"; a null String field shows as "null".
        builder.append("Requester Data [")
                .append("Id:").append(id).append("|")
                .append("FN:").append(requesterFirstName).append("|")
                .append("LN:").append(requesterLastName).append("|")
                .append("AId:").append(requesterAccountId).append("|")
                .append("TId:").append(requesterTargetId).append("|")
                .append("Tt:").append(requesterTitle).append("|")
                .append("tTId:").append(requesterTargetRef).append("|")
                .append("MC:").append(requesterMessageCode).append("|")
                .append("]\n");

        // Uses the same tags as the requester section, but without an account id, since the
        // granter has none here.
        builder.append("Granter Data [")
                .append("Id:").append(granterId).append("|")
                .append("FN:").append(granterFirstName).append("|")
                .append("LN:").append(granterLastName).append("|")
                .append("TId:").append(granterTargetId).append("|")
                .append("Tt:").append(granterTitle).append("|")
                .append("tTId:").append(granterTargetRef).append("|")
                .append("MC:").append(granterMessageCode).append("|")
                .append("]\n");

        builder.append("Extra [")
                        .append("RecOperation:").append(operation).append("|")
                        .append("InvTs:").append(invokedAt !=null? invokedAt.toGMTString():"n/a").append("|")
                        .append("LocName:").append(locationName).append("|")
                        .append("LocId:").append(locationId).append("|")
                        .append("TablePointer:").append(tablePointer).append("|")
                        .append("Latitude:").append(latitude).append("|")
                        .append("Longitude:").append(longitude).append("|")
                        .append("CouponRequiresUser:").append(couponRequiresUser).append("|")
                        .append("Flags:").append(flags).append("]");
        return builder.toString();
    }
}
