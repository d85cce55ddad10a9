/*
 * Supplies an OptionScrollable summary: creates it, returns the current one, receives height
 * changes.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;

import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

public interface SummaryProvider {

	void onSummaryHeightChanged(int height);

	OptionScrollable getSummaryView();

	OptionScrollable createSummaryView(Context ctx);
}
