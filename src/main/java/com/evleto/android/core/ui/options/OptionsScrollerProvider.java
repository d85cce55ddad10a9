/*
 * Supplies an OptionsScrollView for one option set, created on first request in non-compact layout
 * with the stored quantity and listener, and marked as living inside a view pager. The view stays
 * cached until onSummaryHeightChanged, which stores its argument as the new quantity and drops the
 * cache, so the next createSummaryView builds a view priced for that quantity.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;

import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.menuoptions.MenuOptionSetSelectionListener;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

import java.util.Map;

public class OptionsScrollerProvider implements SummaryProvider {
	private StockLookup stockChecker;
	private MenuItem2 menuSource;
	private OptionsScrollView scroller;
	private ItemRef optionSet;
	private Selection selection;
	private MenuOptionSetSelectionListener listener;
	private Map<String, Selection> selectionsBySetId;
	private int quantity;

	public OptionsScrollerProvider(StockLookup stockChecker, MenuItem2 menuSource, ItemRef optionSet, Selection selection, MenuOptionSetSelectionListener listener, Map<String, Selection> selectionsBySetId, int quantity) {
		this.stockChecker = stockChecker;
		this.menuSource = menuSource;
		this.optionSet = optionSet;
		this.selection = selection;
		this.listener = listener;
		this.selectionsBySetId = selectionsBySetId;
		this.quantity = quantity;
	}

	@Override
	public OptionScrollable createSummaryView(Context context) {
		if (scroller == null) {
			scroller = new OptionsScrollView(context, stockChecker, menuSource, optionSet, selection, quantity, selectionsBySetId, false);
			scroller.addListener(listener);
			scroller.setInViewPager(true);
		}
		return scroller;
	}

	@Override
	public OptionScrollable getSummaryView() {
		// Returns null before the first createSummaryView and after onSummaryHeightChanged until a
		// view is built again.
		return scroller;
	}

	@Override
	public void onSummaryHeightChanged(int quantity) {
		this.quantity = quantity;
		scroller = null;
	}
}
