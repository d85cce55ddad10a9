/*
 * Shows a menu item's option choices by adding an options view inside the inherited scroll
 * container and forwarding work to it. setOptions and setMenuOptionSelectionListener store values
 * that bind reads only when it builds the options view, so both take effect only if called before
 * bind. Translation changes, option type, scroll state and option set id are then passed on to
 * that options view, which bind creates.
 */
package com.evleto.android.core.ui.menuoptions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.options.OptionsView;

import java.util.Map;

/**
 * Presents options view for a menu item.
 *
 */
public class MenuOptionsView extends MenuEntryView {

    /**
     * Handed to the options view in bind; set it before bind, because changing it later does not
     * reach an options view that already exists.
     */
    private MenuOptionSetSelectionListener selectionListener;

    private OptionsView optionsView;

    private View separatorView;

    private ItemRef itemRef;

    private Selection optionSet;

    private Map<String, Selection> optionSets;

    public MenuOptionsView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The separator is looked up and made visible after the parent has set up its views, so
        // the options sit below a visible divider.
        separatorView = findViewById(R.id.me_options_separator);
        separatorView.setVisibility(VISIBLE);
    }

    @Override
    public void onTranslationSelected(LanguageSetting language) {
        super.onTranslationSelected(language);
        // The options view exists only after bind, so a language change before that updates only
        // the parent's views.
        if (optionsView != null) {
            optionsView.onTranslationSelected(language);
        }
    }

    /**
     * Optional in case you want to specify a different menu or default selections.
     */
    public void setOptions(ItemRef itemRef, Selection optionSet, Map<String, Selection> optionSets) {
        // Takes effect only when set before bind. A null itemRef makes bind use the menu item's
        // first item ref.
        this.optionSet = optionSet;
        this.itemRef = itemRef;
        this.optionSets = optionSets;
    }

    @Override
    public void bind(MenuItem2 menuItem, StockLookup deliveryOptMenuOptItem) {
        // The item's first ref is the default; this assumes getItemRefs has at least one entry
        // when no ref was set.
        ItemRef itemRef = this.itemRef == null ? (ItemRef) menuItem.getItemRefs().get(0) : this.itemRef;
        optionsView = new OptionsView(getContext(), deliveryOptMenuOptItem, menuItem, itemRef, optionSet, 0, optionSets, true);
        optionsView.setSourceViewable(this);
        // The listener that is current at this moment is the one the options view keeps.
        optionsView.addListener(selectionListener);
        optionsView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.main_margin));
        scrollContainer.addView(optionsView);
        // The parent's bind runs only after the options view has been added to the scroll
        // container.
        super.bind(menuItem, deliveryOptMenuOptItem);
    }

    public void setMenuOptionSelectionListener(MenuOptionSetSelectionListener selectionListener) {
        // Passing null keeps the listener that was set before instead of clearing it.
        if (selectionListener != null) {
            this.selectionListener = selectionListener;
        }
    }

    @Override
    public ModifierGroup.OptionType getOptionViewableType() {
        // This and the next two getters need bind to have run first, since optionsView is null
        // until then.
        return optionsView.getOptionViewableType();
    }

    @Override
    public boolean isScrollEnabled() {
        return optionsView.isScrollEnabled();
    }

    @Override
    public String getOptionSetId() {
        return optionsView.getOptionSetId();
    }

    @Override
    public void setBounds(int l, int t, int r, int b) {
        ViewGroup container = scrollContainer;
    }
}
