/*
 * Wraps a single OptionsView in a pager-aware scroll view and forwards the OptionScrollable and
 * translation calls to it. The scroll view takes its background colour from the inner view so both
 * match. Bounds passed to setBounds become padding on the inner view rather than on the scroll
 * container.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;

import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.ui.menuoptions.MenuOptionSetSelectionListener;
import com.evleto.android.core.ui.parallax.ScrollViewForPager;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

import java.util.Map;

public class OptionsScrollView extends ScrollViewForPager implements TranslationCallback, OptionScrollable {

	private OptionsView optionsView;

	public OptionsScrollView(Context context, StockLookup stockChecker, MenuItem2 menuSource, ItemRef optionSet, Selection selection, int quantity, Map<String, Selection> selectionsBySetId, boolean compact) {
		super(context);
		optionsView = new OptionsView(context, stockChecker, menuSource, optionSet, selection, quantity, selectionsBySetId, compact);
		setBackgroundColor(optionsView.getBgColor());
		initViews();
	}

	/**
	 * Null listeners are dropped here; non-null ones are kept by the inner view and told about
	 * each selection change.
	 */
	public void addListener(MenuOptionSetSelectionListener listener) {
		if (listener != null) {
			optionsView.addListener(listener);
		}
	}

	private void initViews() {
		addView(optionsView);
	}

	@Override
	public ModifierGroup.OptionType getOptionViewableType() {
		return optionsView.getOptionViewableType();
	}

	@Override
	public boolean isScrollEnabled() {
		// Delegates to the inner view, which answers from whether its selection has selections.
		return optionsView.isScrollEnabled();
	}

	@Override
	public String getOptionSetId() {
		return optionsView.getOptionSetId();
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		if (optionsView != null) {
			optionsView.setPadding(left, top, right, bottom);
		}
	}

	@Override
	public void onTranslationSelected(LanguageSetting translationPayload) {
		if (optionsView != null) {
			optionsView.onTranslationSelected(translationPayload);
		}
	}
}
