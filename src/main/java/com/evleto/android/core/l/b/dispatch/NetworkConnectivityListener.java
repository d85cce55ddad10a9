/*
 * Callback for modules that are told when network reachability changes; true means reachable.
 */
package com.evleto.android.core.l.b.dispatch;

import com.evleto.android.core.presenter.ModuleMarker;

public interface NetworkConnectivityListener extends ModuleMarker {

	void onNetworkConnectivityChange(boolean reachable);
	
}
