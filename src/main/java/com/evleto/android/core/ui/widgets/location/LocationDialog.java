/*
 * Hosts a LocationPickerView in a BaseDialog whose title comes from a string resource, and
 * registers itself as the picker's listener. Each picker action is passed on to the outer
 * listener, and the dialog then hides itself. The outer listener is called without a null check,
 * so it must not be null.
 */
package com.evleto.android.core.ui.widgets.location;

import bolts.Task;

import android.content.Context;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.widgets.container.BaseDialog;

/**
 * Dialog that allows to enter location manually or select current location
 */
public class LocationDialog extends BaseDialog implements LocationListener2 {
    private LocationListener2 listener;
    private LocationPickerView picker;

    public LocationDialog(Context context, LocationListener2 listener, SuggestionSource suggestionSource, int mode) {
        super(context, context.getResources().getString(R.string.home_chooseLocation_title));

        this.listener = listener;
        // The mode decides whether the picker opens on its choice buttons or on the address form.
        this.picker = new LocationPickerView(getContext(), this, suggestionSource, mode);
        addView(picker);
    }

    @Override
    public void useCurrentLocation() {
        listener.useCurrentLocation();
        hide();
    }

    @Override
    public void submitAddress(String city,
                              String address,
                              String streetNo,
                              boolean geocodingAutoPassed) {
        listener.submitAddress(city, address, streetNo, geocodingAutoPassed);
        hide();
    }

    @Override
    public void scanAddress() {
        listener.scanAddress();
        hide();
    }

    /**
     * Unlike the other actions, this one hides the dialog before asking the listener, then returns
     * the listener's task unchanged.
     */
    @Override
    public Task<Address3> observeLocation() {
        hide();
        return listener.observeLocation();
    }
}
