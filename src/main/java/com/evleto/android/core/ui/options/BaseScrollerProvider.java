/*
 * Supplies a summary view for a menu item by creating a MenuEntryView on the first request and
 * binding it to the menu source and stock lookup. Later calls reuse that view, getSummaryView
 * returns null until createSummaryView has run, and height changes are ignored.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;

import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.menuoptions.MenuEntryView;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

public class BaseScrollerProvider implements SummaryProvider {
	protected StockLookup stockChecker;
	protected MenuItem2 menuSource;
	protected MenuEntryView scroller;

	public BaseScrollerProvider(MenuItem2 menuSource, StockLookup stockChecker) {
		this.menuSource = menuSource;
		this.stockChecker = stockChecker;
	}

	@Override
	public OptionScrollable createSummaryView(Context context) {
		if (scroller == null) {
			scroller = new MenuEntryView(context);
			scroller.bind(menuSource, stockChecker);
		}
		return scroller;
	}

	@Override
	public OptionScrollable getSummaryView() {
		return scroller;
	}

	@Override
	public void onSummaryHeightChanged(int height) {
	}

}
