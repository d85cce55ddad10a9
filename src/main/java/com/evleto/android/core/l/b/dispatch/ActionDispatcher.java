/*
 * Declares how an order is handed off for a merge-code request, with the answer reported through
 * the listener.
 */
package com.evleto.android.core.l.b.dispatch;

import com.evleto.android.core.model.Order2;
import com.evleto.android.core.presenter.RestaurantService;

public interface ActionDispatcher {

	void dispatch(Order2 order, RestaurantService.MergeCodeListener listener);
	
}
