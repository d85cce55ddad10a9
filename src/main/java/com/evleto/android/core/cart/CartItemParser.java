/*
 * Parses a JSON array of item objects into a map of CartItem keyed by id. readItem gathers the
 * recognised fields of one object into a JsonObject, skipping unknown keys and null values. It
 * then picks the class from the type code: M_N_X gives a BundleItem with m, n and x, and any other
 * code gives a plain CartItem. parseMap wraps a string for parseItems, and readValue hands the
 * BaseJsonParser base the same per-item reading.
 */
package com.evleto.android.core.cart;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.adapters.BaseJsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class CartItemParser extends BaseJsonParser {

    @Override protected Object readValue(JsonReader in) throws IOException {
        return readItem(in);
    }

    public CartItemParser(){
    }

    public Map<String, CartItem> parseMap(String text) {
        StringReader sr = new StringReader(text);
        return parseItems(new JsonReader(sr));
    }

    /**
     * Items with the same id replace earlier ones, so the last one wins. An IOException is
     * printed, and whatever was parsed up to that point is returned.
     */
    public Map<String, CartItem> parseItems(JsonReader in) {
        Map<String, CartItem> map = new HashMap<String, CartItem>();
        try {
            in.beginArray();
            while (in.hasNext()) {
                CartItem i = readItem(in);
                if(i != null) {
                    map.put(i.getId(), i);
                }
            }
            in.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return map;
    }

    private CartItem readItem(JsonReader in) throws IOException {
        JsonObject content = new JsonObject();
        in.beginObject();
        while (in.hasNext()) {
            String tag = in.nextName();
            // A null value is skipped, which leaves the key absent from content just as if it had
            // not been sent.
            if(in.peek().equals(JsonToken.NULL)) {
                //Swallow value
                in.skipValue();
                continue;
            }

            if (tag.equals("id")) {
                String i = in.nextString();
                content.addProperty("id", i);
            } else if (tag.equals("name")) {
                String n = in.nextString();
                content.addProperty("name", n);
            } else if (tag.equals("ver")) {
                int ver = in.nextInt();
                content.addProperty("ver", ver);
            } else if (tag.equals("type")) {
                int type = in.nextInt();
                content.addProperty("type", type);
            } else if (tag.equals("m")) {
                int m = in.nextInt();
                content.addProperty("m", m);
            } else if (tag.equals("n")) {
                int n = in.nextInt();
                content.addProperty("n", n);
            } else if (tag.equals("x")) {
                int x = in.nextInt();
                content.addProperty("x", x);
            } else {
                in.skipValue();
            }
        }
        in.endObject();

        CartItem item;

        // Type codes map through fromValue, with unknown ones becoming NA; e.g. type 6 gives
        // FREE_DELIVERY, while type 4 gives NA and a plain CartItem.
        CartItem.PromotionType type = CartItem.PromotionType.fromValue(content.get("type").getAsInt());

        // For example an object with id 7, type 0, m 3, n 2 and x 1 yields a BundleItem holding
        // those three values.
        if(type == CartItem.PromotionType.M_N_X) {
            BundleItem bi = new BundleItem();

            bi.setM(content.get("m").getAsInt());
            bi.setN(content.get("n").getAsInt());
            bi.setX(content.get("x").getAsInt());
            item = bi;
        }else{
            item = new CartItem();
        }

        // Common fields are set after the class is chosen, so both branches share them.
        item.setId(content.get("id").getAsString());
        item.setName(content.get("name").getAsString());
        item.setVersion(content.get("ver").getAsInt());
        item.setPromotion(type);

        return item;
    }


}
