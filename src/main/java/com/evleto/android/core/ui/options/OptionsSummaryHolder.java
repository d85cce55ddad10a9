/*
 * Holds the data for an options summary and forwards selection and price events to an
 * OptionsSummaryView once it exists. Before that, selections are merged into the map given at
 * construction, which the view receives when createSummaryView first builds it.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;

import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.menuoptions.OptionsSelectionListener;
import com.evleto.android.core.ui.menuoptions.PriceChangeListener;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

import java.util.Map;

public class OptionsSummaryHolder implements OptionsSelectionListener, PriceChangeListener, SummaryProvider {

    private StockLookup menuItem;
    private OrderLine order;
    private Map<String, Selection> selectedOptions;

    private Currency currencyInfo;

    private OptionsSummaryView view;

    public OptionsSummaryHolder(StockLookup menuItem, OrderLine order, 
                                Map<String, Selection> selectedOptions, Currency currencyInfo) {
        this.menuItem = menuItem;
        this.order = order;
        this.selectedOptions = selectedOptions;
        this.currencyInfo = currencyInfo;
    }

    @Override
    public OptionScrollable createSummaryView(Context ctx) {
        // Built once and cached; later calls return the same view and ignore ctx.
        if (view == null) {
            view = new OptionsSummaryView(ctx, menuItem, order, selectedOptions, currencyInfo);
        }
        return view;
    }

    @Override
    public void onOptionsSelectionChanged(Map<String, Selection> selectedOptions) {
        if (view != null) {
            view.onOptionsSelectionChanged(selectedOptions);
        } else {
            // putAll writes into the caller's map, so the view created later starts with these
            // selections.
            this.selectedOptions.putAll(selectedOptions);
        }
    }

    @Override
    public void onPriceChanged(double price) {
        // Prices arriving before the view exists are dropped; the view starts from
        // order.getTotalPrice().
        if (view != null) {
            view.onPriceChanged(price);
        }
    }

    @Override
    public void onSummaryHeightChanged(int height) {

    }

    @Override
    public OptionScrollable getSummaryView() {
        // Null until createSummaryView has run.
        return view;
    }
}
