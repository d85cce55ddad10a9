/*
 * Binds a StorageAccessor to a given StorageSource, adding no behaviour.
 */
package com.evleto.android.core.storage.sqlite;

import com.lormevo.android.widgets.storage.StorageSource;

public class WidgetHolder extends StorageAccessor {

	public WidgetHolder(StorageSource source)
	{
		super(source);
	}
}
