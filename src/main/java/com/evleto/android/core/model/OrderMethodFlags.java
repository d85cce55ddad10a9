/*
 * Order-method bits: matches tests this flag's bit against a mask, and fromMask lists every flag
 * whose bit is set, in declaration order, so mask 48 gives DINING_ONLY then PICKUP.
 */
package com.evleto.android.core.model;

import java.util.ArrayList;
import java.util.List;

public enum OrderMethodFlags {
  DINING_ONLY(32), PICKUP(16), DELIVERY(8), PHONE_ONLY(64), IN_PERSON(0x20000000);

  private int mask;

  private OrderMethodFlags(int mask) {
    this.mask = mask;
  }

  public boolean matches(int orderMethodMask) {
    return (orderMethodMask & mask) != 0;
  }

  public static OrderMethodFlags[] fromMask(int mask) {
    List<OrderMethodFlags> flags = new ArrayList<>();
    for (OrderMethodFlags flag : values()) {
      if (flag.matches(mask)) {
        flags.add(flag);
      }
    }

    return flags.toArray(new OrderMethodFlags[flags.size()]);
  }
}
