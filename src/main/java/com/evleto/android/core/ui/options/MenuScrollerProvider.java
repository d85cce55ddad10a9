/*
 * Supplies a MenuOptionsView for one option set as the summary view. It shares the inherited
 * cached scroller field, so the first createSummaryView call fixes the view for the provider's
 * lifetime.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;

import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.menuoptions.MenuOptionSetSelectionListener;
import com.evleto.android.core.ui.menuoptions.MenuOptionsView;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

import java.util.Map;

public class MenuScrollerProvider extends BaseScrollerProvider {
	private Selection selection;
	private ItemRef optionSet;
	private MenuOptionSetSelectionListener listener;
	private Map<String, Selection> selectionsBySetId;

	public MenuScrollerProvider(StockLookup stockChecker, MenuItem2 menuSource, ItemRef optionSet, Selection selection, MenuOptionSetSelectionListener listener, Map<String, Selection> selectionsBySetId) {
		super(menuSource, stockChecker);
		this.optionSet = optionSet;
		this.selection = selection;
		this.listener = listener;
		this.selectionsBySetId = selectionsBySetId;
	}

	@Override
	public OptionScrollable createSummaryView(Context context) {
		// Options, selections and the listener are applied before bind, and the view is stored
		// only once fully set up, so every later call returns the same configured view.
		if (scroller == null) {
			MenuOptionsView optionsView = new MenuOptionsView(context);
			optionsView.setOptions(optionSet, selection, selectionsBySetId);
			optionsView.setMenuOptionSelectionListener(listener);
			optionsView.bind(menuSource, stockChecker);

			scroller = optionsView;
		}
		return scroller;
	}

}
