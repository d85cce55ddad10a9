/*
 * Parses a purchase response object into a Product, with a nested analytics object turned into a
 * RequestContext whose extras Bundle carries the values. readModel calls readPurchase, which
 * copies a fixed set of top-level members into Product setters and hands "analytics" to
 * readAnalytics. readAnalytics unwraps an ecommerce block into transaction-level keys and an
 * "items" list of per-product Bundles, copies every other string, boolean or number member under
 * its own name, and derives the request type from transactionType. In every object read here,
 * members whose value is JSON null are skipped and the matching setter or Bundle key is left
 * untouched.
 */
package com.evleto.android.core.adapters;

import android.os.Bundle;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.data.Product;
import com.evleto.android.core.data.RequestContext;
import com.evleto.android.core.data.RequestContext.RequestType;

import java.io.IOException;
import java.util.ArrayList;

import com.evleto.android.connectivity.request.BaseResponseParser;

public class PurchaseAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(final JsonReader json) throws IOException {
        return readPurchase(json);
    }

    private Product readPurchase(final JsonReader reader) throws IOException {
        Product product = new Product();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // skipping invalid fields.
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }
            // value
            if ("checkoutVersion".equals(name)) {
                // JSON keys map to Product setters by this chain, not by matching names:
                // checkoutVersion fills the id, restOrderId the timestamp, orderId the name.
                product.setId(reader.nextInt());
            }
            else if ("restOrderId".equals(name)) {
                product.setTimestamp(reader.nextLong());
            }
            else if ("orderId".equals(name)) {
                product.setName(reader.nextString());
            }
            else if ("selPrice".equals(name)) {
                product.setDiscount(reader.nextDouble());
            }
            else if ("surcharge".equals(name)) {
                product.setWeight(reader.nextDouble());
            }
            else if ("totalDiscountValue".equals(name)) {
                // totalDiscountValue and totalCouponValue both call setPrice, so whichever appears
                // later wins; e.g. discount 2.0 followed by coupon 1.5 leaves the price at 1.5.
                product.setPrice(reader.nextDouble());
            }
            else if ("totalCouponValue".equals(name)) {
                product.setPrice(reader.nextDouble());
            }
            else if ("packagingFee".equals(name)) {
                // packagingFee is read with nextInt, so a fractional value such as 1.5 makes Gson
                // throw NumberFormatException.
                product.setQuantity(reader.nextInt());
            }
            else if ("ServerAccessToken".equals(name)) {
                product.setCode(reader.nextString());
            }
            else if ("analytics".equals(name)) {
                product.setContext(readAnalytics(reader));
            }
            // ignore all other fields.
            else reader.skipValue();
        }
        reader.endObject();
        // done
        return product;
    }

    /**
     * Returns a RequestContext whose extras collect every recognised value; its type is set only
     * when a transactionType string is present.
     */
    private RequestContext readAnalytics(final JsonReader reader) throws IOException {
        RequestContext context = new RequestContext();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            // skipping invalid fields.
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }
            // value
            if ("ecommerce".equals(name)) {
                // ecommerce is expected as an object wrapping exactly one member whose value is
                // itself an object, and that member's key is discarded. An empty wrapper makes
                // nextName throw, and a second member makes the outer endObject fail, so both
                // shapes abort parsing.
                reader.beginObject();
                    // the key of the wrapped object is not used
                    reader.nextName();
                    // Inside the wrapped object, members are handled by key, and any key other
                    // than actionField or products is skipped whole.
                    reader.beginObject();
                    {
                        while (reader.hasNext()) {
                            String key = reader.nextName();

                            // skipping invalid fields.
                            if (reader.peek().equals(JsonToken.NULL)) {
                                reader.skipValue();
                                continue;
                            }
                            // actionField holds transaction-level values, copied into the extras
                            // under analytics-style keys: id as transaction_id, revenue as value,
                            // plus tax, shipping and coupon.
                            if ("actionField".equals(key)) {
                                reader.beginObject();
                                {
                                    while (reader.hasNext()) {
                                        String fieldName = reader.nextName();
                                        // skipping invalid fields.
                                        if (reader.peek().equals(JsonToken.NULL)) {
                                            reader.skipValue();
                                            continue;
                                        }
                                        if ("id".equals(fieldName)) {
                                            context.getExtras().putString("transaction_id", reader.nextString());
                                        }
                                        else if ("revenue".equals(fieldName)) {
                                            context.getExtras().putDouble("value", reader.nextDouble());
                                        }
                                        else if ("tax".equals(fieldName)) {
                                            context.getExtras().putDouble("tax", reader.nextDouble());
                                        }
                                        else if ("shipping".equals(fieldName)) {
                                            context.getExtras().putDouble("shipping", reader.nextDouble());
                                        }
                                        else if ("coupon".equals(fieldName)) {
                                            context.getExtras().putString("coupon", reader.nextString());
                                        }
                                        else { // ignore, by default
                                            reader.skipValue();
                                        }
                                    }
                                }
                                reader.endObject();
                            }
                            else if ("products".equals(key)) {

                                ArrayList<Bundle> items = new ArrayList<>();
                                // A fresh Bundle is made for each product, so the list holds one
                                // Bundle per array element; e.g. two products give an items list
                                // of size 2, each with its own item_id, price and so on.
                                Bundle params = null;
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    params = new Bundle();

                                    reader.beginObject();
                                    {
                                        while (reader.hasNext()) {
                                            String fieldName = reader.nextName();
                                            // skipping invalid fields.
                                            if (reader.peek().equals(JsonToken.NULL)) {
                                                reader.skipValue();
                                                continue;
                                            }
                                            if ("id".equals(fieldName)) {
                                                params.putString("item_id", reader.nextString());
                                            }
                                            else if ("price".equals(fieldName)) {
                                                params.putDouble("price", reader.nextDouble());
                                            }
                                            else if ("quantity".equals(fieldName)) {
                                                // quantity is stored as a long, unlike price, which
                                                // is a double.
                                                params.putLong("quantity", reader.nextLong());
                                            }
                                            else if ("name".equals(fieldName)) {
                                                params.putString("item_name", reader.nextString());
                                            }
                                            else if ("brand".equals(fieldName)) {
                                                params.putString("item_brand", reader.nextString());
                                            }
                                            else if ("variant".equals(fieldName)) {
                                                params.putString("item_variant", reader.nextString());
                                            }
                                            else { // ignore, by default
                                                reader.skipValue();
                                            }
                                        }
                                    }
                                    reader.endObject();
                                    // add product
                                    items.add(params);
                                }
                                reader.endArray();
                                // The whole list replaces any earlier items value; an empty
                                // products array still stores an empty list.
                                context.getExtras().putParcelableArrayList("items", items);
                            }
                            else { // ignore, by default
                                reader.skipValue();
                            }
                        }
                    }
                    reader.endObject();
                reader.endObject();
            }
            else if (reader.peek() == JsonToken.STRING) {
                // Other string members are stored under their own key, so a transactionType string
                // also lands in the extras as well as setting the type.
                String value = reader.nextString();
                context.getExtras().putString(name, value);
                // set request type
                if (name.equals("transactionType")) {
                    // acquisition, otherwise reorder
                    if (RequestType.ACQUISITION.getLabel().equals(value)) {
                        // Only an exact, case-sensitive match with the ACQUISITION label gives
                        // ACQUISITION; any other string gives REORDER.
                        context.setType(RequestType.ACQUISITION);
                    }
                    else {
                        context.setType(RequestType.REORDER);
                    }
                }
            }
            else if (reader.peek() == JsonToken.BOOLEAN) {
                context.getExtras().putBoolean(name, reader.nextBoolean());
            }
            else if (reader.peek() == JsonToken.NUMBER) {
                // Every number is stored as a double whatever its form, e.g. 3 becomes 3.0, so
                // readers of the Bundle must use getDouble.
                context.getExtras().putDouble(name, reader.nextDouble());
            }
            // ignore all other fields.
            else reader.skipValue();
        }
        reader.endObject();
        return context;
    }
}
