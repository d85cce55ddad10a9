/*
 * Wraps a Google Maps Marker together with a display state and the place it stands for, and resets
 * the marker's icon each time that state is applied.
 */
package com.evleto.android.core.ui.home;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Product;

public class MapMarker {
    public enum MarkerState {
        DEFAULT,
        SELECTED,
        EXPANDED
    }

    private Marker marker;
    private MarkerState state;
    /**
     * Never set by the constructors; it stays null until setPlace is called.
     */
    private Product place;

    public MapMarker(Marker marker, MarkerState state) {
        // No bitmap is passed, so only the SELECTED state changes the icon here; DEFAULT and
        // EXPANDED leave it as it was.
        this(marker, state, null);
    }
    public MapMarker(Marker marker, MarkerState state, Bitmap defaultBitmap) {
        this.marker = marker;
        this.state = state;

        applyState(state, defaultBitmap);
    }

    /**
     * The state is stored before any icon work. DEFAULT and EXPANDED show the given bitmap and
     * keep the current icon when it is null; SELECTED always uses the fixed selected drawable.
     */
    public void applyState(MarkerState state, Bitmap defaultBitmap) {
        this.state = state;

        try {
            switch (this.state) {
                case DEFAULT:// show default marker icon
                    if (defaultBitmap != null)
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(defaultBitmap));// constructed icon
                    break;

                case SELECTED:// show selected icon
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.h_map_rest_location_selected));
                    break;

                case EXPANDED:
                    if (defaultBitmap != null)
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(defaultBitmap));// constructed icon
                    break;
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building or setting the icon is printed and
            // swallowed, so the icon stays unchanged while state already holds the new value.
            e.printStackTrace();
        }
    }

    public Marker getMarker() {
        return marker;
    }

    public MarkerState getState() {
        return state;
    }

    public Product getPlace() {
        return place;
    }
    public void setPlace(Product place) {
        this.place = place;
    }
}
