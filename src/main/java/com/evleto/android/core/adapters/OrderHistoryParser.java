/*
 * Turns an order-history JSON object into an Order with its diners, their menu lines, option
 * picks, discounts, coupons and payments. readValue calls parseOrder, which dispatches each key.
 * The "d" array flows through parseDiners and parseDiner, and each diner's "s" map through
 * parseSelections, parseSelection, parseSelectionOptions and parseOptionQuantities. Discounts from
 * every diner go into one list owned by parseDiners, and every diner's coupons are merged into the
 * order's reservations in the same way. Some values are copied onto the order as they arrive, so a
 * few results depend on key order.
 */
package com.evleto.android.core.adapters;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.cart.SimpleLineItem;
import com.evleto.android.core.ref.DeferredRef;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderHistoryParser extends BaseJsonParser {

  /**
   * Log tag for the debug messages written when a diner or a selection fails to read.
   */
  private String tag = OrderHistoryParser.class.toString();

  @Override
  protected Object readValue(JsonReader reader) throws IOException {
    return parseOrder(reader);
  }
  /**
   * Returns null for an order that ends up with no id. IOExceptions from the order's own keys
   * propagate, while the diner and selection readers catch their own.
   */
  private Order parseOrder(JsonReader reader) throws IOException {

    Order order = new Order();
    String attribName;
    // The status stays OPENED and the type stays DELIVERY unless "oType" replaces the type later.
    order.setOrderStatus(Order.OrderStatus.OPENED);
    order.setType(OrderType.DELIVERY);

    reader.beginObject();
    while (reader.hasNext()) {
      attribName = reader.nextName();
      // Null values are consumed and ignored, so those fields keep their defaults.
      if (reader.peek().equals(JsonToken.NULL)) {
        reader.skipValue();
      }
      else {
        if ("oId".equals(attribName)) {
          order.setName(reader.nextString());
        }
        else if ("rId".equals(attribName)) {
          order.getCustomer().setId(reader.nextString());
        }
        else if ("rN".equals(attribName)) {
          order.getCustomer().setName(reader.nextString());
        }
        else if ("rC".equals(attribName)) {
          order.getCustomer().setCurrency(new Currency(reader.nextString()));
        }
        else if ("lD".equals(attribName)) {
          order.setCreatedAt(new Date(reader.nextLong()));
        }
        else if ("price".equals(attribName)) {
          order.setSubtotal(reader.nextDouble());
        }
        else if ("senderId".equals(attribName)) {
          order.setItemName(reader.nextString());
        }
        else if ("oType".equals(attribName)) {
          order.setType(OrderType.fromValue(reader.nextInt()));
        }
        else if ("plocId".equals(attribName)) {
          // The fulfillment Product copies the customer name as it stands now, so that name is
          // filled only if "rN" came earlier in the object. plocId is also stored as the order
          // reference.
          String plocId = reader.nextString();
          Product product = new Product();
          product.setId(plocId);
          product.setName2(order.getCustomer().getName());
          order.setFulfillment(product);
          order.setReference(plocId);
        }
        else if ("specialInstr".equals(attribName)) {
          order.setCardToken(reader.nextString());
        }
        else if ("delAddr".equals(attribName)) {
          // A null address from readLocationSafely leaves the payment method unset.
          Address3 address = new LocationParser().readLocationSafely(reader);
          if (address != null) {
            order.setPaymentMethod(address);
          }
        }
        else if ("qrCode".equals(attribName)) {
          // An empty QR string is ignored, keeping any pickup note already set.
          String qr = reader.nextString();
          if (!TextUtils.isEmpty(qr)) {
            order.setPickupNote(qr);
          }
        }
        else if ("pf".equals(attribName)) {
          order.setDiscount(reader.nextDouble(), false);
        }
        else if ("dfv".equals(attribName)) {
          order.setFee(reader.nextDouble());
        }
        else if ("dfn".equals(attribName)) {
          order.setComment(reader.nextString());
        }
        else if ("pU".equals(attribName)) {
          order.setDiscountCount(reader.nextInt());
        }
        else if ("aId".equals(attribName)) {
          // Empty text maps to -1 and other text is parsed as a decimal int, so "4" gives 4 and ""
          // gives -1. Non-numeric text throws NumberFormatException out of parseOrder.
          String size = reader.nextString();
          order.setPartySize(TextUtils.isEmpty(size) ? -1 : Integer.parseInt(size));
        }
        else if ("delAreaId".equals(attribName) && reader.peek() != JsonToken.NULL) {
          order.setSource(reader.nextString());
        }
        else if ("d".equals(attribName)) {
          parseDiners(order, reader);
        }
        else if ("trans".equals(attribName)) {
          order.setPayment((Payment) new TransactionParser().readValue(reader));
        }
        else if ("languagePack".equals(attribName)) {
          // setFlag receives the reader itself and must consume the whole language-pack value so
          // the loop stays aligned.
          order.setFlag(reader);
        }
        else if ("surcharge".equals(attribName)) {
          order.setTipRate(reader.nextDouble());
        }
        else if ("hotelCode".equals(attribName)) {
          order.setTableNumber(reader.nextString());
        }
        else if ("hotelSurcharge".equals(attribName)) {
          order.setGuestCount(reader.nextInt());
        }
        else if ("oB".equals(attribName)) {
          // Only "oBid" is taken from this nested object. Reusing attribName is harmless because
          // the outer loop reads a fresh name next.
          reader.beginObject();
          while (reader.hasNext()) {
            attribName = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
              reader.skipValue();
            }
            else {
              if ("oBid".equals(attribName)) {
                order.setSelectedItemId(reader.nextString());
              }
              else {
                reader.skipValue();
              }
            }
          }
          reader.endObject();
        }
        else {
          reader.skipValue();
        }
      }
    }
    reader.endObject();

    // Orders without an id are discarded
    return order.getId() == null ? null : order;
  }
  /**
   * Diners that parseDiner returns as null are skipped. The collected reservations and discounts
   * are given to the order only after the whole array is read, even when they are empty.
   */
  private void parseDiners(Order order, JsonReader reader) throws IOException {
    UserAccount diner;
    List<LineItem> discounts = new ArrayList<LineItem>();
    List<Order3> reservations = new ArrayList<Order3>();
    reader.beginArray();
    while (reader.hasNext()) {
      // parseDiner appends this diner's discounts directly to the shared list.
      diner = parseDiner(discounts, reader);
      if (diner != null) {
        order.addItem(diner);
        if (diner.getOrders() != null && !diner.getOrders().isEmpty()) {
          reservations.addAll(diner.getOrders());
        }
      }
    }
    reader.endArray();
    order.setReservations(reservations);
    order.setDiscounts(discounts);
  }
  /**
   * Still returns the diner when an IOException cuts reading short, holding only the fields read
   * so far. It returns null only when the opening brace itself fails.
   */
  private UserAccount parseDiner(List<LineItem> discounts, JsonReader reader) {
    UserAccount diner = null;
    String attribName;
    List<Payment> transactions = null;
    try {
      reader.beginObject();
      diner = new UserAccount();
      while (reader.hasNext()) {
        attribName = reader.nextName();
        if (reader.peek().equals(JsonToken.NULL)) {
          reader.skipValue();
        }
        else {
          if ("id".equals(attribName)) {
            diner.setId(reader.nextString());
          }
          else if ("name".equals(attribName)) {
            diner.setFirstName(reader.nextString());
          }
          else if ("conf".equals(attribName)) {
            diner.setCacheValid(reader.nextBoolean());
          }
          else if ("avatarId".equals(attribName)) {
            diner.setAvatarId(reader.nextString());
          }
          else if ("instr".equals(attribName)) {
            diner.setNote(reader.nextString());
          }
          else if ("s".equals(attribName)) {
            parseSelections(diner, reader);
          }
          else if ("dscs".equals(attribName)) {
            // Each discount is tagged with the diner id as known at this point, so "id" must come
            // before "dscs" or the discounts get whatever id the diner held earlier.
            parseDiscounts(discounts, diner.getId(), reader);
          }
          else if ("trans".equals(attribName)) {
            transactions = new TransactionListParser().readTransactions(reader);
          }
          else if ("coupons".equals(attribName)) {
            // The coupons are stored as the diner's orders, which parseDiners merges into the
            // order's reservations.
            diner.setOrders(new CouponListAdapter2().readCoupons(reader));
          }
          else {
            reader.skipValue();
          }
        }
      }
      reader.endObject();
    }
    catch (IOException ex) {
      CoreUtils.logDebug(tag, "Error reading order history diner:" + ex.getMessage());
    }

    // Only the last transaction is kept
    if (transactions != null && !transactions.isEmpty()) {
      diner.setCoupon(transactions.get(transactions.size() - 1));
    }

    return diner;

  }
  /**
   * Each key of the "s" object is a numeric string that is parsed and set as the line's quantity,
   * so {"2":{...}} gives a quantity of 2. A non-numeric key throws NumberFormatException, and
   * lines that parseSelection rejects are not added.
   */
  private void parseSelections(UserAccount target, JsonReader reader) throws IOException {
    String orderId;
    OrderLine entry;
    reader.beginObject();
    while (reader.hasNext()) {
      orderId = reader.nextName();
      entry = parseSelection(reader);
      if (entry != null) {
        entry.setQuantity(Integer.valueOf(Integer.parseInt(orderId)));
        PersonHelper.addEntry(target, entry, false);
      }
    }
    reader.endObject();
  }

  /**
   * Appends one SimpleLineItem per array object to the list shared by all diners, with its code
   * set to the diner id passed in.
   */
  private void parseDiscounts(List<LineItem> target, String orderId, JsonReader reader) throws IOException {
    String name;
    SimpleLineItem discount;
    reader.beginArray();
    while (reader.hasNext()) {
      discount = new SimpleLineItem();
      discount.setCode(orderId);
      reader.beginObject();
      while (reader.hasNext()) {
        name = reader.nextName();
        if (reader.peek().equals(JsonToken.NULL)) {
          reader.skipValue();
        }
        else {
          if ("id".equals(name)) {
            discount.setId(reader.nextString());
          }
          else if ("dname".equals(name)) {
            discount.setName(reader.nextString());
          }
          else if ("value".equals(name)) {
            discount.setAmount(reader.nextDouble());
          }
          else {
            reader.skipValue();
          }
        }
      }
      reader.endObject();
      target.add(discount);
    }
    reader.endArray();
  }

  private OrderLine parseSelection(JsonReader reader) {
    OrderLine entry = null;
    String attribName;
    try {
      reader.beginObject();
      entry = new OrderLine();
      // History lines are marked locked as soon as their object opens.
      entry.setLocked(true);
      while (reader.hasNext()) {
        attribName = reader.nextName();
        if (reader.peek().equals(JsonToken.NULL)) {
          reader.skipValue();
        }
        else {
          if ("miId".equals(attribName)) {
            entry.setLineItem(new DeferredRef(reader.nextString(), MenuItemLookup.getInstance()));
          }
          else if ("spInstr".equals(attribName)) {
            entry.setNote(reader.nextString());
          }
          else if ("qty".equals(attribName)) {
            entry.setCount(reader.nextInt());
          }
          else if ("fbc".equals(attribName)) {
            entry.setSelected(reader.nextBoolean());
          }
          else if ("os".equals(attribName)) {
            parseSelectionOptions(entry, reader);
          }
          else {
            reader.skipValue();
          }
        }
      }
      reader.endObject();
    }
    catch (IOException ex) {
      CoreUtils.logDebug(tag, "Error reading order history selection:" + ex.getMessage());
    }

    // A line whose "fbc" flag is true is dropped, as is one whose opening brace failed. A line cut
    // short by an IOException is still returned.
    return entry == null || entry.isSelected() ? null : entry;
  }

  /**
   * Each key of "os" is an option id that gets a new Selection filled from its "osS" array, so
   * {"7":{"osS":[1,3]}} adds a selection for "7" holding 1 and 3.
   */
  private void parseSelectionOptions(OrderLine entry, JsonReader reader) throws IOException {
    String optionId;
    Selection selection;
    reader.beginObject();
    while (reader.hasNext()) {
      optionId = reader.nextName();
      selection = new Selection(optionId, TranslationResolver.getInstance());
      parseOptionQuantities(selection, reader);
      entry.addSelection(selection);
    }
    reader.endObject();
  }
  /**
   * Keys other than "osS" are skipped, and the ints in "osS" are added in array order.
   */
  private void parseOptionQuantities(Selection target, JsonReader reader) throws IOException {
    String name;
    reader.beginObject();
    while (reader.hasNext()) {
      name = reader.nextName();
      if ("osS".equals(name)) {
        reader.beginArray();
        while (reader.hasNext()) {
          target.addSelection(reader.nextInt());
        }
        reader.endArray();
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

}
