// Stand-in for Google Maps' Marker (the Maps SDK is not served): a marker kept by the map as
// state; the map shows its image in an ImageView.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private final LatLng position;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; remove() takes the marker out of the map's collection. */
    public Marker(Collection<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /** Puts the marker's image into the view that stands for it. */
    public void showIcon(ImageView view) {
        // A null icon leaves the view unchanged here, while the Maps SDK then shows its default
        // marker.
        if (icon != null && icon.bitmap != null) {
            view.setImageBitmap(icon.bitmap);
        } else if (icon != null) {
            view.setImageResource(icon.resourceId);
        }
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        owner.remove(this);
    }
}
