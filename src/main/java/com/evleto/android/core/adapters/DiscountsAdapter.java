/*
 * Parses a discounts response object into a SearchResults that holds three lists: "dscs" and
 * "specialDscs" become OrderLine lists through readDiscount, and "coupons" becomes Order3 items
 * through CouponListAdapter2.readCoupons. readModel is the hook the BaseResponseParser base class
 * calls. Any key that is missing leaves its list empty instead of null.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.SearchResults;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.cart.OrderLine;
import com.evleto.android.core.cart.CartItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiscountsAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader in) throws IOException {
        return readDiscounts(in);
    }

    /**
     * Has no null-skipping step, so every mapped key must carry a non-null value of the expected
     * type.
     */
    private SearchResults readDiscounts(JsonReader in) throws IOException {
        String name = null;
        List<OrderLine> cartItems = new ArrayList<OrderLine>();
        List<OrderLine> cartItems2 = new ArrayList<OrderLine>();
        List<Order3> cartItems3 = new ArrayList<Order3>();

        in.beginObject();
        while (in.hasNext()) {
            name = in.nextName();
            if (name.equals("dscs")) {
                in.beginArray();
                while (in.hasNext()) {
                    cartItems.add(readDiscount(in));
                }
                in.endArray();
            } else if (name.equals("specialDscs")) {
                in.beginArray();
                while (in.hasNext()) {
                    cartItems2.add(readDiscount(in));
                }
                in.endArray();
            } else if (name.equals("coupons")) {
                // Replaces the default empty list with the parsed coupons, which also consumes the
                // array.
                cartItems3 = new CouponListAdapter2().readCoupons(in);
            } else {
                // Unknown property
                in.skipValue();
            }
        }
        in.endObject();
        // Results are stored by position: regular discounts go to offers, special discounts to
        // requests and coupons to stores.
        SearchResults results = new SearchResults();
        results.offers = cartItems;
        results.requests = cartItems2;
        results.stores = cartItems3;
        return results;
    }

    /**
     * Builds one OrderLine from a discount object: diner becomes code, discount becomes id and
     * totalValue becomes surcharge.
     */
    private OrderLine readDiscount(JsonReader in) throws IOException {
        String name = null;
        OrderLine discount = new OrderLine();

        in.beginObject();
        while (in.hasNext()) {
            name = in.nextName();

            if (name.equals("diner")) {
                discount.setCode(in.nextString());
            } else if (name.equals("name")) {
                discount.setName(in.nextString());
            } else if (name.equals("discount")) {
                discount.setId(in.nextString());
            } else if (name.equals("discountValue")) {
                discount.setAmount(in.nextDouble());
            } else if (name.equals("totalValue")) {
                discount.setSurcharge(in.nextDouble());
            } else if (name.equals("discountType")) {
                // The integer discountType is turned into a PromotionType through fromValue.
                discount.setType(CartItem.PromotionType.fromValue(in.nextInt()));
            } else {
                // Unknown property
                in.skipValue();
            }
        }
        in.endObject();
        return discount;
    }

}
