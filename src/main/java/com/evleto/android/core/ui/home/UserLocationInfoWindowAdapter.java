/*
 * Supplies the map's info window for one marker that shows a chosen place: the matching marker
 * gets a layout whose title and subtitle depend on the kind of place, any other marker gets an
 * empty layout, and getInfoContents always returns null.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Address2;

/**
 * Info window adapter for user location
 *
 */
public class UserLocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Context context;
    private Marker marker;
    private Address2 place;

    public UserLocationInfoWindowAdapter(Context context, Marker marker, Address2 place) {
        this.context = context;
        this.marker = marker;
        this.place = place;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // With no context, null makes the map fall back to getInfoContents, which also returns
        // null, so the map's default window is shown.
        if (this.context == null) {
            return null;
        }

        if (marker.equals(this.marker)) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.user_location_info, null);

            // A current-location place shows only a fixed title, a named place shows its name over
            // the address line, and otherwise the address line sits over the address details; each
            // branch sets the subtitle's visibility itself.
            if (place.getLocationType() == Address2.LocationType.NEAR_ME) {
                ((TextView) view.findViewById(R.id.uli_title)).setText(R.string.home_chosen_address_current_location);
                view.findViewById(R.id.uli_subtitle).setVisibility(View.GONE);
            } else if (place.hasName()) {
                ((TextView) view.findViewById(R.id.uli_title)).setText(place.getName());
                ((TextView) view.findViewById(R.id.uli_subtitle)).setText(place.getAddressLine());
                view.findViewById(R.id.uli_subtitle).setVisibility(View.VISIBLE);
            } else {
                ((TextView) view.findViewById(R.id.uli_title)).setText(place.getAddressLine());
                ((TextView) view.findViewById(R.id.uli_subtitle)).setText(place.getAddressDetails());
                view.findViewById(R.id.uli_subtitle).setVisibility(View.VISIBLE);
            }

            return view;
        } else {
            return LayoutInflater.from(this.context).inflate(R.layout.empty_container, null);
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
