/*
 * Serialises CartItems to a JSON array using the keys CartItemParser reads: id, name, type code
 * and ver, plus m, n and x for M_N_X items. Its output can therefore be parsed back into the same
 * classes.
 */
package com.evleto.android.core.cart;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;

public class CartJsonWriter {
    public String toJson(Collection<CartItem> list) {
        StringWriter sw = new StringWriter();

        JsonWriter writer = new JsonWriter(sw);
        try {
            writer.beginArray();
            for(CartItem item: list) {
                writeItem(item, writer);
            }
            writer.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Catches its own IOException, so a failing item is printed and toJson goes on with the next
     * one.
     */
    public void writeItem(CartItem item, JsonWriter writer) {
        try {
            writer.beginObject();
            writer.name("id").value(item.getId());
            writer.name("name").value(item.getName());
            writer.name("type").value(item.getPromotion().getValue());
            writer.name("ver").value(item.getVersion());

            // The M_N_X check decides the cast, so an item carrying that promotion is expected to
            // be a BundleItem.
            if(item.getPromotion() == CartItem.PromotionType.M_N_X) {
                BundleItem bi = (BundleItem)item;
                writer.name("m").value(bi.getM());
                writer.name("n").value(bi.getN());
                writer.name("x").value(bi.getX());
            }
            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
