/*
 * Wraps LocationListDialog in a dialog fragment, passing it the branches, the selection listener
 * and the preselected product given to the constructor.
 */
package com.evleto.android.core.ui.reservation;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Product;

import java.util.List;

public class LocationPickerFragment extends DialogFragment {

    private List<Branch> locations;
    private LocationSelectListener listener;

    /**
     * Used when the framework recreates the fragment; all three fields then stay null and are
     * passed as-is to the dialog.
     */
    public LocationPickerFragment() {
    }

    public LocationPickerFragment(List<Branch> locations, LocationSelectListener listener, Product selected) {
        this.locations = locations;
        this.listener = listener;
        this.selected = selected;
    }

    private Product selected;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new LocationListDialog(getActivity(), locations, listener, selected);
    }
}
