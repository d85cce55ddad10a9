/*
 * Binds a list of branches to PlacesLormevoItemView rows for the restaurant picker. Every row
 * shares the same order options, one creation timestamp and one enabled flag. Tapping a row passes
 * that branch to the GroupSelectListener.
 */
package com.evleto.android.core.ui.group.newgroup;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.ui.home.PlacesLormevoItemView;
import com.evleto.android.core.utils.analytics.gtm.EventSource;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RestaurantAdapter extends RecyclerView.Adapter<RestaurantAdapter.RestaurantViewHolder> {

    /**
     * A null list is treated as empty by getItemCount.
     */
    private List<Branch> restaurants;
    private NewGroupOrderParams options;
    /**
     * Captured once at construction from the ServiceHours calendar, so every row is bound with the
     * same moment instead of a new time for each bind.
     */
    private long createdAt;
    private GroupSelectListener selectionListener;

    /**
     * Starts as true, and every row receives this same reference.
     */
    private AtomicReference<Boolean> enabledFlag;

    public RestaurantAdapter(List<Branch> restaurants, NewGroupOrderParams options, GroupSelectListener listener) {
        this.restaurants = restaurants;
        this.options = options;
        this.selectionListener = listener;

        createdAt = ServiceHours.getInstance().createCalendar().getTimeInMillis();

        enabledFlag = new AtomicReference<>(true);
    }

    @Override
    public RestaurantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is built in code as a new PlacesLormevoItemView rather than inflated from a
        // layout.
        PlacesLormevoItemView rowView = new PlacesLormevoItemView(parent.getContext());

        return new RestaurantViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RestaurantViewHolder holder, int position) {
        final Branch branch = restaurants.get(position);

        // The currency comes from each branch, while the settings, location, preferences and
        // analytics source come from the shared options. The true value marks rows as a result
        // page.
        holder.bind(branch,
                    options.settings,
                    options.restaurant,
                    createdAt,
                    branch.getCurrency(),
                    options.preferences,
                    enabledFlag,
                    true,
                    options.analyticsSource,
                    selectionListener);
    }

    @Override
    public int getItemCount() {
        if (restaurants != null) {
            return restaurants.size();
        }
        return 0;
    }

    /**
     * Holds the row view cast once, so each bind call avoids casting again.
     */
    static class RestaurantViewHolder extends RecyclerView.ViewHolder {
        private PlacesLormevoItemView row;

        public RestaurantViewHolder(View itemView) {
            super(itemView);

            row = (PlacesLormevoItemView) itemView;
        }

        public void bind(final Branch branch,
                                  OrderType settings,
                                  Address2 location,
                                  long createdAt,
                                  Currency menu,
                                  CuisineCatalog cuisineCatalog,
                                  AtomicReference<Boolean> enabledFlag,
                                  boolean isResultPage,
                                  EventSource analyticsToken,
                                  final GroupSelectListener listener) {

            row.bind(branch, settings, location, createdAt, menu, cuisineCatalog, enabledFlag, isResultPage, analyticsToken);

            // setOnClickListener replaces the previous listener, so a recycled row always reports
            // the branch it currently shows.
            row.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    listener.onGroupSelected(branch);
                }
            });
        }
    }
}
