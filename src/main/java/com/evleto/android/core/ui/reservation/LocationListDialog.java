/*
 * Shows a BaseDialog, titled with the choose-location string, that lists branches in a
 * single-choice ListView backed by LocationAdapter, passing taps to the given listener and marking
 * the selected product.
 */
package com.evleto.android.core.ui.reservation;

import android.content.Context;
import android.widget.ListView;

import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.ui.widgets.container.BaseDialog;

import java.util.List;

public class LocationListDialog extends BaseDialog {

    private ListView listView;

    public LocationListDialog(Context context, List<Branch> locations, LocationSelectListener listener, Product selected) {
        super(context, R.layout.reservation_locations, context.getString(R.string.reservation_form_location_choose));
        this.listView = (ListView) findViewById(R.id.rloci_list);

        // When locations is null, no adapter is set and the list stays empty.
        if (locations != null) {
            LocationAdapter adapter = new LocationAdapter(locations, listener, selected);

            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }
}
