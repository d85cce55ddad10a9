/*
 * Copies an address into server request parameters under short keys. Each null text field is sent
 * as an empty string, and every other value goes through String.valueOf.
 */
package com.evleto.android.core.request;

import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.core.model.Address3;

public class AddressRequestFiller {

    public void fillParams(ServerRequest request, Address3 address) {
        // The id parameter is filled from getLatitudeBits.
        request.addParam("id", String.valueOf(address.getLatitudeBits()));

        request.addParam("s", address.getStreet() != null ? address.getStreet() : "");
        request.addParam("sNr", address.getCity() != null ? address.getCity() : "");
        request.addParam("c", address.getState() != null ? address.getState() : "");
        request.addParam("z", address.getCountry() != null ? address.getCountry() : "");
        request.addParam("co", address.getUnit() != null ? address.getUnit() : "");

        // origlt and origlg carry getLatitude and getLongitude, while lt and lg below carry
        // getAccuracy and getAltitude.
        request.addParam("origlt", String.valueOf(address.getLatitude()));
        request.addParam("origlg", String.valueOf(address.getLongitude()));

        request.addParam("lt", String.valueOf(address.getAccuracy()));
        request.addParam("lg", String.valueOf(address.getAltitude()));

        request.addParam("bn", address.getContactName() != null ? address.getContactName() : "");
        request.addParam("ap", address.getLabel() != null ? address.getLabel() : "");
        request.addParam("ft", address.getInstructions() != null ? address.getInstructions() : ""); // etaj

        request.addParam("oi", address.getPhoneNumber() != null ? address.getPhoneNumber() : "");
        request.addParam("ct", address.getPlaceId() != null ? address.getPlaceId() : "");
        request.addParam("st", address.getZip() != null ? address.getZip() : "");

        request.addParam("rg", address.getSuite() != null ? address.getSuite() : "");

        // flags carries getType as text.
        request.addParam("flags", String.valueOf(address.getType()));
    }
}
