/*
 * Turns a response containing a codeData object into a RequestRecord. readModel scans the
 * top-level object and builds the record only when codeData is present. readCodeData copies the
 * req* and gra* strings, operation, invTs, orderType, location and table fields directly onto the
 * record. Coupon data is collected into a separate Order3 with a Booking and attached as the
 * record's coupon only after the whole object has been read.
 */
package com.evleto.android.core.adapters;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.RequestRecord;
import com.evleto.android.core.model.Booking;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CodeDataParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {

        // Stays null when the response has no codeData key, so callers of this parser can receive
        // null.
        RequestRecord dto = null;

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            // A repeated codeData key builds a new record that replaces the earlier one.
            if ("codeData".equals(name)) {
                dto = new RequestRecord();
                readCodeData(reader, dto);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return dto;
    }

    private void readCodeData(JsonReader reader, RequestRecord dto) throws IOException {
        // Scratch order for coupon values; it is only attached to dto after the loop, once it is
        // known whether a couponCode arrived.
        Order3 order = new Order3();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("reqId".equals(name)) {
                // No NULL check precedes these reads, unlike most parsers here; a JSON null for
                // any handled key makes the typed next* call throw out of readModel.
                dto.id = reader.nextString();
            } else if ("reqFirstName".equals(name)) {
                dto.requesterFirstName = reader.nextString();
            } else if ("reqLastName".equals(name)) {
                dto.requesterLastName = reader.nextString();
            } else if ("reqAvatarId".equals(name)) {
                dto.requesterAccountId = reader.nextString();
            } else if ("reqTableId".equals(name)) {
                dto.requesterTargetId = reader.nextString();
            } else if ("reqTimestamp".equals(name)) {
                dto.requesterTitle = reader.nextString();
            } else if ("reqTopicId".equals(name)) {
                dto.requesterTargetRef = reader.nextString();
            } else if ("reqMainCode".equals(name)) {
                dto.requesterMessageCode = reader.nextString();
            } else if ("graId".equals(name)) {
                dto.granterId = reader.nextString();
            } else if ("graFirstName".equals(name)) {
                dto.granterFirstName = reader.nextString();
            } else if ("graLastName".equals(name)) {
                dto.granterLastName = reader.nextString();
            } else if ("graTableId".equals(name)) {
                dto.granterTargetId = reader.nextString();
            } else if ("graTimestamp".equals(name)) {
                dto.granterTitle = reader.nextString();
            } else if ("graTopicId".equals(name)) {
                dto.granterTargetRef = reader.nextString();
            } else if ("graMainCode".equals(name)) {
                dto.granterMessageCode = reader.nextString();
            } else if ("operation".equals(name)) {
                dto.operation = reader.nextInt();
            } else if ("invTs".equals(name)) {
                // invTs is taken as milliseconds since the epoch, so 1000 becomes one second past
                // the epoch.
                dto.invokedAt = new Date(reader.nextLong());
            } else if ("orderType".equals(name)) {
                dto.kind = OrderType.fromValue(reader.nextInt());
            } else if ("locationName".equals(name)) {
                dto.locationName = reader.nextString();
            } else if ("locationId".equals(name)) {
                dto.locationId = reader.nextString();
            } else if ("tableLat".equals(name)) {
                dto.latitude = reader.nextDouble();
            } else if ("tableLng".equals(name)) {
                dto.longitude = reader.nextDouble();
            } else if ("tableFlags".equals(name)) {
                dto.flags = reader.nextInt();
            } else if ("couponRequiresUser".equals(name)) {
                dto.couponRequiresUser = reader.nextBoolean();
            } else if ("couponCode".equals(name)) {
                order.setCouponCode(reader.nextString());
            } else if ("coupon".equals(name)) {

                // A fresh Booking is created each time a coupon object appears, so a repeated
                // coupon key discards the earlier booking's values.
                order.setBooking(new Booking());
                reader.beginObject();

                while (reader.hasNext()) {
                    // Reuses name for the inner keys; the outer loop reads a new name on its next
                    // pass, so this does not disturb it.
                    name = reader.nextName();
                    if ("id".equals(name)) {
                        order.getBooking().setGuestName(reader.nextString());
                    } else if ("name".equals(name)) {
                        order.getBooking().setNotes(reader.nextString());
                    } else if ("desc".equals(name)) {
                        order.getBooking().setStatus(reader.nextString());
                    } else if ("expDate".equals(name)) {
                        // expDate is likewise read as epoch milliseconds.
                        order.getBooking().setBookingDate(new Date(reader.nextLong()));
                    } else if ("flags".equals(name)) {
                        order.getBooking().setPriority(reader.nextInt());
                    } else if ("maxClaim".equals(name)) {
                        order.getBooking().setPartySize(reader.nextInt());
                    } else if ("members".equals(name)) {
                        // members is a string array copied in order onto the order itself, not
                        // onto its Booking.
                        List<String> members = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            members.add(reader.nextString());
                        }
                        reader.endArray();
                        order.setMembers(members);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // the coupon is only attached when a coupon code was present
        if (! TextUtils.isEmpty(order.getCouponCode())) {
            // Because this check runs after the loop, couponCode may come before or after coupon
            // in the JSON. Without a couponCode, the parsed booking and members are dropped
            // together with the order.
            dto.coupon = order;
        }
    }

}
