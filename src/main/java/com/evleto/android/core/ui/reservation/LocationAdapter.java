/*
 * Feeds a ListView with one row per branch, showing its name and full formatted address, marking
 * the row of the selected product and reporting taps to a LocationSelectListener. Rows are
 * recycled through getView's view argument, and each bind resets the text, fonts, click handler
 * and selection state. Selection is applied after layout through a pre-draw listener that removes
 * itself, followed by a short delayed post.
 */
package com.evleto.android.core.ui.reservation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.model.Product;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class LocationAdapter extends BaseAdapter {

    private List<Branch> locations;
    private LocationSelectListener listener;
    private Product selected;

    public LocationAdapter(List<Branch> locations, LocationSelectListener listener, Product selected) {
        this.locations = locations;
        this.listener = listener;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int i) {
        return getLocation(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    public Product getLocation(int i) {
        // Each Branch is handed out as a Product, the type that the listener and the selection
        // comparison work with.
        return locations.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated only when no recycled view is passed in; otherwise the existing
        // row is rebound with this position's data.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.location_item, null);
        }

        final Product restaurant = getLocation(i);

        TextView locationName = (TextView) view.findViewById(R.id.loci_name);
        TextView locationAddress = (TextView) view.findViewById(R.id.loci_description);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR,
                locationName,
                locationAddress
        );

        locationName.setText(restaurant.getName());
        locationAddress.setText(AddressFormatter.formatFull(restaurant.getAddress(), viewGroup.getContext()));

        final View target = view;
        // Rows match the selection by id equality rather than object identity, so a different
        // Product instance with the same id is still marked.
        final boolean isSelected = restaurant != null && selected != null && restaurant.getId().equals(selected.getId());

        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View clickedView) {
                // The product is captured per bind, so a recycled row reports the item it
                // currently shows.
                listener.onLocationSelected(restaurant);
            }
        });

        // apply the selection state shortly after the row has been laid out
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The selected state is applied 70 ms after the row's first pre-draw, once it has
                // been laid out.
                target.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        target.setSelected(isSelected);
                    }
                }, 70);
                // The listener removes itself so it runs only once, and returning false cancels
                // the current draw pass.
                target.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        return view;
    }
}
