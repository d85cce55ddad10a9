/*
 * Steps that a table-join flow exposes after the invitation: checking the order type, confirming
 * or proceeding as tasks, finishing, and giving a table and a location.
 */
package com.evleto.android.core.action;

import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.OrderTypeHolder;

public interface TableSession {

  boolean checkOrderType(OrderTypeHolder typeHolder);

  bolts.Task<Boolean> confirmOrder(OrderType timing);

  bolts.Task<Boolean> proceed();

  void finishProcessing(boolean result);

  Order2 getTable2();

  Address2 getLocation();
}
