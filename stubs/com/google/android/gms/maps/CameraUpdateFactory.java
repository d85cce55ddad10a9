// Stand-in for Google Maps' CameraUpdateFactory (the Maps SDK is not served).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return position;
            }
        });
    }

    /**
     * The zoom is kept as given, while a real map clamps it to its own minimum and maximum zoom.
     */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom));
    }

    /** Fits the bounds into the map's own size, less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return fit(bounds, mapWidth, mapHeight, padding);
            }
        });
    }

    /** Fits the bounds into an area of the given size, less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return fit(bounds, width, height, padding);
            }
        });
    }

    /** Centres the bounds and takes the largest zoom at which their Mercator span fits the area. */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double east = bounds.northeast.longitude < bounds.southwest.longitude
                ? bounds.northeast.longitude + 360 : bounds.northeast.longitude;
        double spanX = (Projection.worldX(east) - Projection.worldX(bounds.southwest.longitude)) * Projection.TILE_SIZE;
        double spanY = (Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude))
                * Projection.TILE_SIZE;
        double zoom = MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, width - 2 * padding) / spanX));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, height - 2 * padding) / spanY));
        }
        return new CameraPosition(bounds.getCenter(), (float) Math.max(MIN_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
