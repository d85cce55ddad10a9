/*
 * Parses a selections response into a Cart grouped by user account. readValue calls
 * readSelections, which reads the "selections" object: it adds a UserAccount for each member name,
 * then one OrderLine per integer in that member's array, tied to that account. checkoutVersion
 * sets the cart count and other members are skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.Cart;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.UserAccount;

import java.io.IOException;

public class SelectionSetAdapter extends BaseJsonParser {

    @Override
    protected Object readValue(final JsonReader json) throws IOException {
        return readSelections(json);
    }

    private Cart readSelections(final JsonReader reader) throws IOException {
        Cart cart = new Cart();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            // skipping invalid fields.
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }

            // value
            if ("selections".equals(name)) {

                reader.beginObject();
                while (reader.hasNext()) {
                    // read account ID
                    final String accountId = reader.nextName();
                    // The account is added even when its array is empty, e.g. {"u1":[]} gives an
                    // account with no lines.
                    final UserAccount account = new UserAccount(accountId);
                    cart.addItem(account);

                    reader.beginArray();
                    while (reader.hasNext()) {
                        // read quantity
                        int quantity = reader.nextInt();
                        OrderLine line = new OrderLine();
                        line.setQuantity(quantity);
                        cart.addItem(line, account);
                    }
                    reader.endArray();
                }
                reader.endObject();

            }
            else if ("checkoutVersion".equalsIgnoreCase(name) && reader.peek() != JsonToken.NULL) {
                // The key is matched ignoring case, so CheckoutVersion or CHECKOUTVERSION also
                // sets the count.
                cart.setCount(reader.nextInt());
            }
            // ignore all other fields.
            else reader.skipValue();
        }
        reader.endObject();

        // done
        return cart;
    }
}
