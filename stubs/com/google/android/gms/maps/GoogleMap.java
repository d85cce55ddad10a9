// Stand-in for Google Maps' GoogleMap (the Maps SDK, a native renderer, is not served): it keeps
// the markers, polygons, map type and camera as state and draws no map; each marker stands as its
// image at its place in the map's view, and a tap on it goes to the marker click listener. Camera
// animations end at once; their callback runs on the main looper, and a newer move cancels a
// pending one.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private Runnable pendingFinish;
    private CancelableCallback pendingCallback;
    private OnMarkerClickListener markerClickListener;

    /** The map takes its size from the view it stands in, or from the screen before that is laid out. */
    GoogleMap(View view) {
        this.view = view;
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        showMarkers();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Lays the markers' images out at their points of the current camera, over the map's view. */
    private void showMarkers() {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup frame = (ViewGroup) view;
        frame.removeAllViews();
        Projection projection = getProjection();
        for (final Marker marker : markers) {
            ImageView pin = new ImageView(view.getContext());
            marker.showIcon(pin);
            Point point = projection.toScreenLocation(marker.getPosition());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The image's top-left corner sits on the point, whereas the SDK anchors a marker by
            // default at the middle of its bottom edge.
            params.leftMargin = point.x;
            params.topMargin = point.y;
            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (markerClickListener != null) {
                        // The listener's return value is ignored, while on a real map false lets
                        // the default run, which centres the camera on the marker and opens its
                        // info window.
                        markerClickListener.onMarkerClick(marker);
                    }
                }
            });
            frame.addView(pin, params);
        }
    }

    /**
     * This returns nothing, while the SDK returns a Polygon, and the options are only stored and
     * never drawn.
     */
    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public void moveCamera(CameraUpdate update) {
        cancelPending();
        camera = update.move.apply(camera, width(), height());
        showMarkers();
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            pendingCallback = callback;
            pendingFinish = new Runnable() {
                @Override
                public void run() {
                    pendingFinish = null;
                    pendingCallback = null;
                    callback.onFinish();
                }
            };
            handler.post(pendingFinish);
        }
    }

    private void cancelPending() {
        if (pendingFinish != null) {
            handler.removeCallbacks(pendingFinish);
            CancelableCallback callback = pendingCallback;
            pendingFinish = null;
            pendingCallback = null;
            callback.onCancel();
        }
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
