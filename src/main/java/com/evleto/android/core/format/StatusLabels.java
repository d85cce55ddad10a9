/*
 * Maps order statuses and service types to display labels from the given context's string
 * resources, with fixed fallbacks for unmatched values.
 */
package com.evleto.android.core.format;

import android.content.Context;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderType;

public class StatusLabels {

  public static String getOrderStatusLabel(Context context, Order order) {
    // Statuses without a case here yield an empty string.
    String label = "";
    switch(order.getOrderStatus()) {
      case CLOSED:
        label = context.getString(R.string.order_status_closed);
        break;
      case OPENED:
        label = context.getString(R.string.order_status_open);
        break;
      case CANCEL:
        label = context.getString(R.string.order_status_cancelled);
        break;
      default:
        break;
    }
    return label;
  }

  public static String getServiceTypeLabel(Context context, OrderType orderType) {
    // The literal stays as the label for any order type not handled below; a null orderType throws
    // NullPointerException from the switch.
    String label = "Tastebud";
    switch(orderType) {
      case IN_PERSON:
        label = context.getString(R.string.home_browse_title);
        break;
      case DELIVERY:
        label = context.getString(R.string.home_delivery_title);
        break;
      case PICKUP:
        label = context.getString(R.string.home_pickup_title);
        break;
      case AT_TABLE:
        label = context.getString(R.string.home_table_title);
        break;
      case RESERVATION:
        label = context.getString(R.string.home_reserve_title);
        break;
    }
    return label;
  }
}
