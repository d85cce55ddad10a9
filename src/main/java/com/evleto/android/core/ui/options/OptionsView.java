/*
 * Builds the list of choices for one option set: a header, then one row per choice with a radio or
 * check icon, stock-aware name text and a price. It keeps its selection in step with taps. Taps go
 * through selectItem, which updates the selection and the rows' selected flags and, when the set
 * has a maximum, the rows' enabled state, then tells every listener. Rows in the items layout are
 * matched to choices by index, so onTranslationSelected and applyStockState assume one row per
 * choice in the same order.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuOption;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.ModifierGroup.OptionType;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockInfo;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.ui.menuoptions.MenuOptionSetSelectionListener;
import com.evleto.android.core.ui.widgets.StockTextView;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OptionsView extends FrameLayout implements TranslationCallback, OptionScrollable {

	private LayoutInflater inflater;
	private List<MenuOptionSetSelectionListener> listeners;
	private TextView titleView;
	private TextView subtitleView;
	private Selection selection;
	private int itemWidth;
	private ViewGroup container;
	/**
	 * Last row marked selected; in single-choice sets it is the row cleared when another choice is
	 * picked.
	 */
	private View selectedView = null;
	/**
	 * When set, listeners receive this as the source instead of the view itself.
	 */
	private OptionScrollable sourceViewable;
	private ItemRef optionSet;
	private MenuItem2 menuSource;
	private int quantity = 0;
	private Map<String, Selection> selectionsBySetId;
	private int textColor;
	private int bgColor;
	private StockLookup stockChecker;
	private boolean compact;

	public OptionsView(Context context, StockLookup stockChecker, MenuItem2 menuSource, ItemRef optionSet, Selection selection, int quantity, Map<String, Selection> selectionsBySetId, boolean compact) {
		super(context);
		this.stockChecker = stockChecker;
		this.menuSource = menuSource;
		this.optionSet = optionSet;
		// A null selection is replaced by a new one built from the option set, so later code can
		// rely on selection being non-null.
		this.selection = selection != null ? new Selection(selection) : new Selection(optionSet);
		this.textColor = context.getResources().getColor(R.color.text_black);
		this.bgColor = context.getResources().getColor(R.color.white);
		this.quantity = quantity;
		this.selectionsBySetId = selectionsBySetId;
		this.compact = compact;
		initViews();
	}

	int getBgColor() {
		return bgColor;
	}

	public void addListener(MenuOptionSetSelectionListener listener) {
		if (listener != null) {
			// listeners is created in initViews, which the constructor runs, so the list exists
			// before any caller can add to it.
			this.listeners.add(listener);
		}
	}

	@Override
	public void onTranslationSelected(LanguageSetting translationPayload) {
		// Only the header and row names are refreshed. Names are set to the plain choice names,
		// replacing the stock-status text that populateItems built; prices and icons stay as they
		// were.
		if (optionSet != null) {
			setHeaderContent(optionSet.getItem());

			LinearLayout items = (LinearLayout) findViewById(R.id.opts_items);
			List<MenuOption> options = optionSet.getItem().getChoices();

			for (int i = 0; i < options.size(); i++) {
				MenuOption option = options.get(i);
				View item = items.getChildAt(i);
				TextView nameView = (TextView) item.findViewById(R.id.opts_name);
				nameView.setText(option.getName());
			}
		}
	}

	private void initViews() {
		listeners = new ArrayList<>();

		inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.opts_set_view, this);

		ColorBitmapProvider.getInstance().applyBackground(this, bgColor);

		// Compact mode hides the header and skips the minimum height. Otherwise the container is
		// at least the screen height minus the footer height, so a short list still fills the
		// page.
		findViewById(R.id.opts_header).setVisibility(compact ? GONE : VISIBLE);
		container = (ViewGroup) findViewById(R.id.opts_container);
		if (!compact) {
			int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.ri_footer_height);
			setMinimumHeightSize(DisplayUtils.getScreenHeight(getContext()) - dimen);
		}

		// Without an option set item, the header and rows stay empty and titleView and
		// subtitleView remain null.
		if (optionSet != null && optionSet.getItem() != null) {
			titleView = (TextView) findViewById(R.id.opts_title);
			subtitleView = (TextView) findViewById(R.id.opts_subtitle);

			titleView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_LIGHT));
			subtitleView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

			setHeaderContent(optionSet.getItem());
			populateItems(optionSet.getItem().getChoices());
		}
	}

	public void setSourceViewable(OptionScrollable sourceViewable) {
		this.sourceViewable = sourceViewable;
	}

	public void setMinimumHeightSize(int height) {
		container.setMinimumHeight(height);
	}

	private void setHeaderContent(ModifierGroup options) {
		// SIZE sets always show the serving-size title; other types show the set's display text
		// and fall back to that same title when it is empty.
		if (options.getType() == OptionType.SIZE){
			titleView.setText(getContext().getResources().getString(R.string.options_servingSize));
		}else{
			titleView.setText(!TextUtils.isEmpty(options.getDisplayText()) ? options.getDisplayText() : getContext().getResources().getString(R.string.options_servingSize));
		}
		// getPosition is passed as the maximum number of choices; populateItems and selectItem
		// read the same value as the selection limit.
		subtitleView.setText(describeViewableType(options.getType(), options.getPosition()));
	}

	private String describeViewableType(OptionType type, int max) {
		switch (type) {
		case SIZE:
			return getContext().getString(R.string.options_chooseOne);
		case CHOOSE_ONE:
			return getContext().getString(R.string.options_chooseOne);
		case CHOOSE_MANY:
			// For example, a CHOOSE_MANY set with position 3 gets the up-to text with 3, while one
			// with 0 gets the unlimited text. Types not listed give an empty subtitle.
			if(max > 0){
				return getContext().getString(R.string.options_chooseAnyUpTo, String.valueOf(max));
			}
			return getContext().getString(R.string.options_chooseAny);
		case UP_SALE:
			return getContext().getString(R.string.options_configure);
		}
		return "";
	}


	private void populateItems(List<MenuOption> options) {
		LinearLayout items = (LinearLayout) findViewById(R.id.opts_items);
		if (compact) {
			items.setPadding(getResources().getDimensionPixelSize(R.dimen.large_margin), items.getPaddingTop(), getResources().getDimensionPixelSize(R.dimen.large_margin), items.getPaddingBottom());
		}
		// Separators span the screen width less the list's side padding, the check icon size and
		// the section margin, so the wider compact padding set just above also narrows them.
		itemWidth = CoreUtils.getScreenWidth() - (items.getPaddingLeft() + items.getPaddingRight() + (int) getResources().getDimension(R.dimen.check_size) + getContext().getResources().getDimensionPixelSize(R.dimen.section_margin));
		for (int i = 0; i < options.size(); i++) {
			final MenuOption option = options.get(i);
			final View item = inflater.inflate(R.layout.opts_item, this, false);
			final TextView nameView = (TextView) item.findViewById(R.id.opts_name);
			final TextView priceView = (TextView) item.findViewById(R.id.opts_price);
			// With no stock lookup, each choice counts as in normal stock.
			final StockInfo.Status status = stockChecker != null ? stockChecker.resolveStatus(menuSource, optionSet.getItem(), option) : StockInfo.Status.NORMAL;
			final int choiceId = option.getId();

			FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, nameView);
			FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, priceView);

			// Only the first row of a non-compact list gets a top separator; every row gets a
			// bottom one.
			if (i == 0 && !compact) {
				View separator = item.findViewById(R.id.opts_item_top_separator);
				separator.getLayoutParams().width = itemWidth;
				separator.setVisibility(VISIBLE);
			}
			item.findViewById(R.id.opts_item_bottom_separator).getLayoutParams().width = itemWidth;

			StateListDrawable d = new StateListDrawable();
			int res = R.drawable.mio_check;
			int selectRes = R.drawable.mio_check_selected;

			// Single-choice types use radio icons and all other types keep check icons. Pressed
			// and selected both show the selected icon, and the empty state set must come last
			// because StateListDrawable uses the first entry that matches.
			if (optionSet.getStatus() == OptionType.SIZE || optionSet.getStatus() == OptionType.CHOOSE_ONE) {
				res = R.drawable.mio_radio;
				selectRes = R.drawable.mio_radio_selected;				
			}
			d.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(selectRes));
			d.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(selectRes));
			d.addState(new int[] {}, getResources().getDrawable(res));

			nameView.setText(StockTextView.buildStatusText(status, new SpannableStringBuilder(option.getName()), getResources().getColor(R.color.hint_color)));
			nameView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			nameView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.section_margin));

			if (status == StockInfo.Status.NONE) {
				priceView.setTextColor(getResources().getColor(R.color.hint_color));
			}

			// The price is the choice's own price for the quantity plus any up-sale price that
			// depends on choices in other sets. A total of 2 is shown with a plus prefix for ADD
			// prices and as a plain price otherwise, and a total of 0 leaves the price empty.
			double price = option.getPrice(quantity) + optionSet.getItem().computeUpSalePrice(option.getId(), selectionsBySetId, quantity);
			if (price != 0) {
				priceView.setText(option.getPriceType() == MenuOption.PriceType.ADD ?
						PriceFormatter.getInstance().formatPriceWithPrefix(price, "+ ", textColor, null) : PriceFormatter.getInstance().formatPriceSpan(price, (Currency) null, textColor,(TextPaint)null));
			} else {
				priceView.setText("");
			}

			if (selection.containsChoice(option)) {
				item.setSelected(true);
				selectedView = item;
			} else {
				item.setSelected(false);
			}

			item.setOnClickListener(new DebouncedClickListener() {
				@Override
				protected void doOnClick(View v) {
					// An out-of-stock choice still reacts to a tap when it is already selected, so
					// it can for example be removed from a multi-choice set.
					if (status != StockInfo.Status.NONE || selection.isSelected(choiceId)) {
						selectItem(item, choiceId);
						if (!isMultiSelect()) {
							selectedView = item;
						}
					}
				}});

			// Out-of-stock rows are tagged so the enabling branch of applyStockState skips them,
			// and they are disabled unless already selected.
			if (status == StockInfo.Status.NONE) {
				item.setTag(R.id.tag_no_stocks, true);

				if (!selection.isSelected(choiceId)) {
					item.setEnabled(false);
				}
			}

			items.addView(item);
		}
		// With a positive limit, rows stay enabled while fewer choices than the limit are
		// selected; for example, limit 2 with 2 selected disables every unselected row.
		final int maxChoices = optionSet.getItem().getPosition();
		if(maxChoices > 0){
			applyStockState(items, maxChoices > selection.getSelections().size() ? true : false);	
		}
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
	}

	@Override
	public ModifierGroup.OptionType getOptionViewableType() {
		return optionSet.getItem().getType();
	}

	@Override
	public boolean isScrollEnabled() {
		return selection.hasSelections();
	}

	@Override
	public boolean isScrollAllowed(MotionEvent event) {
		return false;
	}

	@Override
	public String getOptionSetId() {
		return optionSet.getItem().getKey();
	}

	private boolean isMultiSelect() {
		return optionSet.getItem().getType() == ModifierGroup.OptionType.CHOOSE_MANY;
	}

	/**
	 * In multi-choice sets a tap toggles the choice and checks the limit again. In other sets a
	 * tap on an unselected choice replaces the previous one, while a tap on the selected one keeps
	 * it. Listeners then receive the whole selection.
	 */
	private void selectItem(View item, int choiceId) {
		boolean isSelected = true;

		if (isMultiSelect()) {
			if (!selection.isSelected(choiceId)) {
				selection.addSelection(choiceId);
			} else {
				selection.removeSelection(choiceId);
				isSelected = false;
			}
			final int maxChoices = optionSet.getItem().getPosition();
			if(maxChoices > 0){
				applyStockState(null, maxChoices > selection.getSelections().size() ? true : false);	
			}

		} else {
			if (!selection.isSelected(choiceId)) {
				// The selection is cleared only when a row was marked selected before; with no
				// such row the new choice is simply added.
				if (selectedView != null) {
					selection.clearSelections();
					selectedView.setSelected(false);
				}
				selection.addSelection(choiceId);
			}
		}

		if (isSelected) {
			item.setSelected(true);
			selectedView = item;
		} else {
			item.setSelected(false);
			selectedView = null;
		}

		for (MenuOptionSetSelectionListener listener : listeners) {
			listener.onMenuOptionSetSelected(selection, sourceViewable != null ? sourceViewable : this);
		}
	}

	// Re-enables in-stock items while more choices are allowed, otherwise disables the unselected ones
	private void applyStockState(ViewGroup container, boolean state) {
		// A null container stands for the items layout, which is how selectItem calls this.
		if (container == null) {
			container = (LinearLayout) findViewById(R.id.opts_items);
		}

		if (state) {
			for (int i = 0; i < container.getChildCount(); i++) {
				View child = container.getChildAt(i);
				if (child.getTag(R.id.tag_no_stocks) == null) {
					child.setEnabled(true);
					child.findViewById(R.id.opts_name).setActivated(false);
					child.findViewById(R.id.opts_price).setActivated(false);
				}
			}
		} else {
			// The disabling branch goes by choice index and also covers out-of-stock rows. It sets
			// the activated flag on name and price, which the enabling branch clears.
			List<MenuOption> options = optionSet.getItem().getChoices();
			for (int i = 0; i < options.size(); i++) {
				MenuOption option = options.get(i);
				View child = container.getChildAt(i);
				if (!selection.isSelected(option.getId())) {
					child.setEnabled(false);
					child.findViewById(R.id.opts_name).setActivated(true);
					child.findViewById(R.id.opts_price).setActivated(true);
				}
			}
		}
	}
}
