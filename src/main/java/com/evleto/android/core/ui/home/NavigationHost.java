/*
 * Screen operations that PlaceNavigator calls to animate between list, detail and map views and to
 * find and restyle map markers; each Runnable or callback it passes is where the navigator updates
 * its history and busy flag once the host has finished.
 */
package com.evleto.android.core.ui.home;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.evleto.android.core.model.Product;

public interface NavigationHost {
    void pushDetailView(Runnable after, boolean raised);
    void hideDetailView(Runnable after);
    void collapseDetail(Runnable after);
    void showList(Runnable after);
    void showMapView(Runnable after);
    void setMapVisible(boolean vis, Runnable after);

    void setMapSpecialVisible(boolean vis, Runnable after);

    Bitmap getDefaultIcon();
    Marker findMarker(Product place);
    void animateMarkerTo(Marker m, GoogleMap.CancelableCallback cancel);
    void moveCameraTo(Marker m, Runnable after);
    void setMarkerExpanded(Marker m, boolean expanded, Runnable done);

    Bitmap getPlaceIcon(Product place);
}
