// Stand-in for Google Maps' Projection (the Maps SDK is not served): converts between map
// coordinates and screen pixels with the Web Mercator projection, for the camera and map size
// it was taken at.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    /** Width in pixels of the whole world at zoom 0. */
    static final double TILE_SIZE = 256;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        // At zoom 0 this world is 256 pixels wide, while the SDK's is about 256 dp, so on screens
        // denser than 160 dpi the same zoom covers more ground here than on a real map.
        this.worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
        this.centerX = worldX(camera.target.longitude) * worldSize;
        this.centerY = worldY(camera.target.latitude) * worldSize;
    }

    /** Longitude as a share (0..1) of the world width. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a share (0..1) of the world height, north at 0. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) * worldSize - centerX + width / 2.0),
                (int) Math.round(worldY(location.latitude) * worldSize - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - width / 2.0 + centerX) / worldSize;
        double y = (point.y - height / 2.0 + centerY) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
