/*
 * Ordering counts as enabled only when a restaurant is selected and the given one allows ordering.
 */
package com.evleto.android.core.format;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Restaurant;

public class Eligibility {

  public static boolean isEnabledFor(Restaurant recipient) {

    return CoreManager.getInstance().hasRestaurantSelected() && recipient.isOrderingEnabled();
  }

}
