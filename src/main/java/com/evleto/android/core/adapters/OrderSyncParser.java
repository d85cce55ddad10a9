/*
 * Parses an order-sync response into an OrderGroup that holds a version number and a list of
 * history orders. The top-level object may carry "lastVer", an "orderProcessed" array of compact
 * processed orders, and an "ordersHist" array of full orders read by OrderJsonParser. Merging
 * waits until the whole object is read, so either array may come first. Each history order whose
 * id matches a processed one then takes over that order's status, fees, points and related fields.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.OrderGroup;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.utils.OrderJsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderSyncParser extends BaseResponseParser {

  @Override
  protected Object readModel(JsonReader reader) throws IOException {
    return parseOrderSync(reader);
  }
  private OrderGroup parseOrderSync(JsonReader reader) throws IOException {

    OrderGroup group = new OrderGroup();
    String name;
    // Stays null when "lastVer" is absent or null, and is given to the group as is.
    Long version = null;
    List<Order> orders = new ArrayList<Order>();
    // Both stay null if their keys are missing. A null history list gives an empty order list, and
    // a null map means no history order is updated.
    List<Order> historyOrders = null;
    Map<String, Order> processedOrders = null;

    reader.beginObject();
    while (reader.hasNext()) {
      name = reader.nextName();
      if (reader.peek().equals(JsonToken.NULL)) {
        reader.skipValue();
      }
      else {
        if ("lastVer".equals(name)) {
          version = reader.nextLong();
        }
        else if ("orderProcessed".equals(name)) {
          processedOrders = parseProcessedOrders(reader);
        }
        else if ("ordersHist".equals(name)) {
          historyOrders = parseOrderList(reader);
        }
        else {
          reader.skipValue();
        }
      }
    }
    reader.endObject();

    // History orders take over the state of their processed counterparts
    if (historyOrders != null) {
      for (Order order1 : historyOrders) {
        // Orders are matched on getId, so a history order with id "A" takes the state of the
        // processed order keyed "A", while an order with no match is added unchanged.
        Order processed = processedOrders != null ? processedOrders.get(order1.getId()) : null;
        if (processed != null) {
          copyOrderState(order1, processed);
        }
        orders.add(order1);
      }
    }

    group.setGroupId(version);
    group.setOrders(orders);

    return group;
  }
  /**
   * Returns null only if the array cannot be opened; an IOException after that returns the orders
   * read so far. Null orders from OrderJsonParser are left out.
   */
  private List<Order> parseOrderList(JsonReader reader) {
    List<Order> result = null;
    try {
      reader.beginArray();
      result = new ArrayList<Order>();
      while (reader.hasNext()) {
        Order order = OrderJsonParser.parseOrder(reader);
        if (order != null) {
          result.add(order);
        }
      }
      reader.endArray();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return result;
  }
  /**
   * Copies only the fields that processed orders carry, and overwrites the target's values even
   * when the source left them unset.
   */
  private void copyOrderState(Order target, Order source) {
    target.setSource(source.getSource());
    target.setDiscount(source.getDiscount(), true);
    target.setComment(source.getComment());
    target.setFee(source.getFee());
    target.setOrderStatus(source.getOrderStatus());
    target.setDiscountCount(source.getDiscountCount());
    target.setItemCount(source.getItemCount());
  }
  /**
   * Keyed by each order's id; when two processed orders share an id, the later one wins.
   */
  private Map<String, Order> parseProcessedOrders(JsonReader reader) {
    Map<String, Order> result = null;
    try {
      reader.beginArray();
      result = new HashMap<String, Order>();
      while (reader.hasNext()) {
        Order order = parseProcessedOrder(reader);
        if (order != null) {
          result.put(order.getId(), order);
        }
      }
      reader.endArray();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return result;
  }
  /**
   * Reads the fields that copyOrderState uses plus a few identifiers, and consumes and discards
   * "deliveryState", "deliveryService" and "deliveryCost". An IOException returns the partly
   * filled order.
   */
  private Order parseProcessedOrder(JsonReader reader) {
    Order order = null;
    String attribName;
    try {
      reader.beginObject();
      order = new Order();
      while (reader.hasNext()) {
        attribName = reader.nextName();
        if (reader.peek().equals(JsonToken.NULL)) {
          reader.skipValue();
        }
        else {
          if ("oId".equals(attribName)) {
            order.setName(reader.nextString());
          }
          else if ("univId".equals(attribName)) {
            order.setPhone(reader.nextString());
          }
          else if ("rId".equals(attribName)) {
            order.getCustomer().setId(reader.nextString());
          }
          else if ("restOrderId".equals(attribName)) {
            order.setTimestamp(reader.nextLong());
          }
          else if ("deliveryAreaId".equals(attribName)) {
            order.setSource(reader.nextString());
          }
          else if ("packagingFee".equals(attribName)) {
            order.setDiscount(reader.nextDouble(), false);
          }
          else if ("deliveryFee".equals(attribName)) {
            OrderJsonParser.parseDeliveryFee(order, reader);
          }
          else if ("orderState".equals(attribName)) {
            order.setOrderStatus(Order.OrderStatus.fromValue(reader.nextInt()));
          }
          else if ("deliveryState".equals(attribName)) {
            reader.skipValue();
          }
          else if ("deliveryService".equals(attribName)) {
            reader.skipValue();
          }
          else if ("deliveryCost".equals(attribName)) {
            reader.skipValue();
          }
          else if ("points".equals(attribName)) {
            order.setDiscountCount(reader.nextInt());
          }
          else if ("earnedPoints".equals(attribName)) {
            order.setItemCount(reader.nextInt());
          }
          else {
            reader.skipValue();
          }
        }
      }
      reader.endObject();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return order;
  }

}
