/*
 * Sends each dispatched order to the current session's restaurant service as a merge-code request,
 * passing along whatever key was last set.
 */
package com.evleto.android.core.l.b.dispatch;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.presenter.RestaurantService;

public class DefaultActionDispatcher implements ActionDispatcher {

	/**
	 * Read when dispatch runs, so a later setKey affects every later dispatch.
	 */
	private String key;
	
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public void dispatch(Order2 order, RestaurantService.MergeCodeListener listener) {
		CoreManager.getInstance().getSession().getRestaurantService().requestMergeCode(key, order, listener);
	}

}
