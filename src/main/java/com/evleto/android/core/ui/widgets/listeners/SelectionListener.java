/*
 * A callback that receives a UserInfo through onSelected.
 */
package com.evleto.android.core.ui.widgets.listeners;

import com.evleto.android.core.model.UserInfo;

public interface SelectionListener {
	void onSelected(UserInfo userInfo);
}
