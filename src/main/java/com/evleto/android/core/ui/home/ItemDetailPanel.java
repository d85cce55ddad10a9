package com.evleto.android.core.ui.home;

import com.google.android.gms.maps.model.Marker;
import com.evleto.android.core.model.Product;

public class ItemDetailPanel extends PlaceNavigator {

    /**
     * @param host parent host which will provide info on visible places in currently displayed region and
     *             also provides methods related with marker modification(select/deselect) and location picker selection
     */
    public ItemDetailPanel(NavigationHost host, boolean itemDetail) {
        super(host, itemDetail);
    }

    @Override
    public void selectMarker(final Marker selectedMarker, final Product place) {
        // The first tap on a marker expands it, and a second tap opens its detail. Tapping another
        // marker collapses the current one and expands the new one afterwards.
        if (marker != null && marker.getMarker().equals(selectedMarker)) {
            if (marker.getState() == MapMarker.MarkerState.EXPANDED) {
                openDetail(place);
            } else {
                expandMarker(selectedMarker, place);
            }
        } else {
            collapseMarker(true, new Runnable() {
                @Override
                public void run() {
                    // Expansion runs only after the collapse has finished, so the two marker
                    // animations never overlap.
                    ItemDetailPanel.this.expandMarker(selectedMarker, place);
                }
            });
        }
    }

    /**
     * Focuses the given location, used when its marker is already expanded.
     *
     * @param location selected / opened location whose details we want to see
     */
    private void openDetail(Product location) {
        focusPlace(location);
    }

    @Override
    public void focusPlace(Product place) {
        // The place is stored before the host looks up its marker, so host callbacks see the new
        // place.
        this.place = place;
        host.findMarker(place);
    }
}
