/*
 * Writes the pickup, delivery or express-lunch time of a slot into a label, either as an
 * as-soon-as-possible text or as a fifteen-minute window.
 */
package com.evleto.android.core.format;

import android.content.Context;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.TimeSlot;

public class PickupTimeLabel {

  /**
   * A null slot leaves the label untouched; express lunch takes precedence over delivery when both
   * flags are set.
   */
  public static void setPickupTimeText(TimeSlot deliveryTime, TextView titleLabel, Context context, boolean isDelivery, boolean isExpressLunch) {
    if(deliveryTime != null) {
      String asapLabel;
      String timeLabel;
      if (isExpressLunch) {
        asapLabel = context.getString(R.string.checkout_orderSummary_expressLunchTimeAsap);
        timeLabel = context.getString(R.string.checkout_orderSummary_expressLunchTime_new);
      } else if (isDelivery) {
        asapLabel = context.getString(R.string.checkout_orderSummary_delTimeAsap);
        timeLabel = context.getString(R.string.checkout_orderSummary_delTime);
      } else {
        asapLabel = context.getString(R.string.checkout_orderSummary_pickupTimeAsap);
        timeLabel = context.getString(R.string.checkout_orderSummary_pickupTime);
      }
      if (deliveryTime.isAllDay()) {
        titleLabel.setText(asapLabel);
      } else {
        // The window end is the start plus 15 * 60 * 1000 = 900,000 ms, so a 12:00 slot shows
        // 12:00 and 12:15.
        titleLabel.setText(String.format(timeLabel,
                ServiceHours.getInstance().formatTime(deliveryTime.getTimeMillis()),
                ServiceHours.getInstance().formatTime(deliveryTime.getTimeMillis() + 15 * 60 * 1000)));
      }
    }
  }
}
