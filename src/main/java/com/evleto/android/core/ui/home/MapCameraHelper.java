package com.evleto.android.core.ui.home;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evleto.android.core.utils.SettingsLoader;

import java.util.List;

/**
 * Hides underlying map methods that dealing with camera operations (e.g show all locations)
 * Uses the Google maps API projection capabilities for info on visible region / screen distances.
 */
public class MapCameraHelper {

    /**
     * Map viewport size in pixels; fitLocations reads its width and height, so setBounds must be
     * called before any call that reaches it.
     */
    private Rect bounds;
    private int padding;
    /**
     * Cached after the first camera animation finishes; every later fit reuses it instead of
     * asking the map again.
     */
    private Projection projection;
    // above this number of locations the bounds are fit incrementally around the current location
    private static final int MAX_LOCATIONS_TO_FIT = 7;

    /**
     * Lazily created and not synchronized, so getInstance is meant to be called from a single
     * thread such as the UI thread.
     */
    private static MapCameraHelper instance;

    /**
     * Empty private constructor, to imply singleton usage
     */
    private MapCameraHelper() {
    }

    /**
     * Returns the one shared helper, whose bounds, padding and projection carry over between
     * callers.
     */
    public static MapCameraHelper getInstance() {
        if (instance == null) {
            instance = new MapCameraHelper();
        }
        return instance;
    }

    /**
     * Keep track of the map bounds and making sure that the padding specified gets included for all calculations
     *
     * @param bounds  map bounds
     * @param padding bounds padding (in pixels) on each side
     */
    public void setBounds(Rect bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Refocus the camera to view all the specified locations
     * (if no locations are available, only the current one gets centered, similar to calling animateToLocation)
     */
    public void showLocations(final GoogleMap googleMap, final List<LatLng> locations, final LatLng currentLocation,
                              final GoogleMap.CancelableCallback callback) {
        // An empty list goes straight to centering at zoom 12, since -1 is not positive and falls
        // back to the default zoom.
        if (locations.isEmpty()) {
            animateToLocation(googleMap, currentLocation, true, -1.0f, callback);
            return;
        }
        animateWhenReady(googleMap, locations, currentLocation, callback);
    }

    /**
     * Moves the camera (without animation) to the given location, or to the default location if none is given
     */
    public static void moveToLocation(GoogleMap map, LatLng latLng) {
        CameraPosition.Builder cameraPosition = new CameraPosition.Builder();
        if (latLng != null) {
            cameraPosition.target(latLng);
        } else {
            // A null target falls back to the configured region's default coordinates.
            cameraPosition.target(defaultLocation());
        }
        cameraPosition.zoom(12f);

        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()));
    }

    /**
     * Wait for initial setup to be done, and offset bounds should all be set-up
     */
    private void animateWhenReady(final GoogleMap googleMap,
                                  final List<LatLng> locations,
                                  final LatLng currentLocation,
                                  final GoogleMap.CancelableCallback callback) {
        // With no projection yet, a 1 ms jump to the current location (or the first location) at
        // zoom 12 is made first, and the fit runs only once that animation finishes.
        if (projection == null) {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(currentLocation != null ? currentLocation : locations.get(0));
            builder.zoom(12);
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(builder.build());
                googleMap.animateCamera(update, 1, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // The projection is read after the camera has settled, so all later
                        // screen-to-map conversions match zoom 12 around the current location.
                        projection = googleMap.getProjection();
                        fitLocations(projection, googleMap, locations, currentLocation, callback);
                    }

                    // If this first animation is cancelled, no fit happens and the caller's
                    // callback is never called.
                    @Override
                    public void onCancel() {

                    }
                });
        } else {
            fitLocations(projection, googleMap, locations, currentLocation, callback);
        }
    }

    /**
     * Up to MAX_LOCATIONS_TO_FIT locations: without a 'currentLocation' the zoom will fit the bounds of all
     * locations, otherwise the current location gets centered.
     * With more locations, the bounds around the current location are grown incrementally
     * while they hold at most MAX_LOCATIONS_TO_FIT locations.
     *
     * @param projection      Google maps projection (used for screen dimension calculations)
     * @param locationsToFit  all locations that should be fit in the current view
     * @param currentLocation currently selected location
     */
    private void fitLocations(final Projection projection,
                              final GoogleMap googleMap,
                              final List<LatLng> locationsToFit,
                              final LatLng currentLocation,
                              final GoogleMap.CancelableCallback callback) {
        if (locationsToFit.size() > MAX_LOCATIONS_TO_FIT && currentLocation != null) {
            // Starts from a 10x10 pixel square, 5 px each way, around the current location.
            // Negative offsets then widen it step by step.
            LatLngBounds allBounds = boundsAround(projection, currentLocation, 5);

            // make a copy just so we keep the original bounds for pan purposes
            LatLngBounds boundsToUpdate = new LatLngBounds(allBounds.southwest, allBounds.northeast);
            boolean increase = true;
            int panDistanceY = 0;
            // The growth step starts at 5 px per side. Each rejected step shrinks it by 1, down to
            // 1 px, before growing stops.
            int groupingFactor = -5;
            int iteration = 0;
            // The 500-iteration cap bounds the loop even if neither stop condition is ever
            // reached.
            while (increase && iteration < 500) {
                iteration++;
                LatLngBounds currentBounds = offsetBounds(projection, boundsToUpdate, groupingFactor);
                // A step is rejected when the grown bounds are invalid or would hold more than
                // MAX_LOCATIONS_TO_FIT locations.
                if (currentBounds == null || countLocationsIn(currentBounds, locationsToFit) > MAX_LOCATIONS_TO_FIT) {
                    if (groupingFactor < -1) {
                        groupingFactor ++;
                    } else {
                        increase = false;
                    }
                } else {
                    boundsToUpdate = currentBounds;
                    // The accepted offsets add up, so the final bounds can be rebuilt from
                    // allBounds in one offsetBounds call. For example, steps of -5, -5 and -4 give
                    // -14.
                    panDistanceY += groupingFactor;
                }

                if (increase && currentBounds != null) {
                    float[] results = new float[3];
                    Location.distanceBetween(currentBounds.northeast.latitude, currentBounds.northeast.longitude,
                            currentBounds.southwest.latitude, currentBounds.southwest.longitude, results);

                    // Growth also stops once the bounds' diagonal is over 50 000 metres.
                    if (results[0] > 50000) {
                        increase = false;
                    }
                }
            }
            // Zero padding is used here, unlike the small-list branch, which applies the
            // configured padding.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                    offsetBounds(projection, allBounds, panDistanceY),
                    bounds.width(),
                    bounds.height(),
                    0);

            googleMap.animateCamera(update, 400, callback);
        } else {
            // With a current location, or at most one location, the view is centered at zoom 12
            // instead of fitting all locations.
            if (locationsToFit.size() <= 1 || currentLocation != null) {
                LatLng locationToCenter = currentLocation != null ? currentLocation : locationsToFit.get(0);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationToCenter, 12f), 400, callback);
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng : locationsToFit) {
                    builder.include(latLng);
                }
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), bounds.width(),
                        bounds.height(), padding);
                googleMap.animateCamera(update, 400, callback);
            }
        }
    }

    /**
     * Refocuses the camera to fit the provided bounds
     */
    public void animateToBounds(View mapContainer, final GoogleMap googleMap,
                                 LatLngBounds bounds, GoogleMap.CancelableCallback callback) {
        // The mapContainer argument and the stored bounds are not used. Only the given bounds,
        // with no padding, decide the camera.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        googleMap.animateCamera(update, 400, callback);
    }

    /**
     * Refocuses the camera to center the specified location
     *
     * @param location current selected location
     */
    public void animateToLocation(GoogleMap googleMap,
                                  final LatLng location,
                                  boolean animateZoom,
                                  float zoomLevel,
                                  GoogleMap.CancelableCallback callback) {
        CameraPosition.Builder camBuilder = new CameraPosition.Builder();
        camBuilder.target(location);

        if (animateZoom) {
            // A zoomLevel of zero or less means the default zoom of 12.
            zoomLevel = zoomLevel > 0 ? zoomLevel : 12;
        } else {
            // With animateZoom false, the passed zoomLevel is ignored and the current zoom is
            // kept.
            zoomLevel = googleMap.getCameraPosition().zoom;
        }
        camBuilder.zoom(zoomLevel);
        // If the camera is already at this target and zoom, no animation runs and the callback is
        // called at once.
        if (isSameLocation(googleMap.getCameraPosition().target, location)
                && googleMap.getCameraPosition().zoom == zoomLevel) {
            if (callback != null) {
                callback.onFinish();
            }
        } else {
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(camBuilder.build());
            googleMap.animateCamera(update, 400, callback);
        }
    }

    /**
     * Offset bounds. Get screen dimensions, decrease the map dimensions using a given margin.
     * Function used for zooming in and out - by using positive margins, the zoom will increase,
     * while negative values will make the zoom decrease.
     *
     * @param projection  Google maps projection
     * @param inputBounds original (unchanged) map/screen bounds
     * @param offset      margin to be used for decreasing the map size (on all 4 directions)
     * @return the offset bounds, or null if the offset would move the corners past the center
     */
    private LatLngBounds offsetBounds(Projection projection, LatLngBounds inputBounds, int offset) {
        Point pointNE = projection.toScreenLocation(inputBounds.northeast);
        Point pointSW = projection.toScreenLocation(inputBounds.southwest);
        Point pointCenter = projection.toScreenLocation(inputBounds.getCenter());

        // Screen y grows downward, so moving NE inward means subtracting from x and adding to y.
        // SW moves the opposite way.
        Point updatedNE = new Point(pointNE.x - offset, pointNE.y + offset);
        Point updatedSW = new Point(pointSW.x + offset, pointSW.y - offset);

        // Bounds are returned only if both corners stay strictly on their own side of the center.
        // Too large a positive offset gives null.
        if (updatedNE.x > pointCenter.x && updatedNE.y < pointCenter.y
                && updatedSW.x < pointCenter.x && updatedSW.y > pointCenter.y) {
            return new LatLngBounds(projection.fromScreenLocation(updatedSW),
                    projection.fromScreenLocation(updatedNE));
        }

        return null;
    }

    /**
     * Returns map bounds centered on the provided location, extending the given screen offset on each side
     */
    private LatLngBounds boundsAround(Projection projection, LatLng location, int offset) {
        // Screen y grows downward, so the NE corner uses y - offset.
        Point openDinerCenterPoint = projection.toScreenLocation(location);
        Point mapBoundsNE = new Point(openDinerCenterPoint.x + offset, openDinerCenterPoint.y - offset);
        Point mapBoundsSW = new Point(openDinerCenterPoint.x - offset, openDinerCenterPoint.y + offset);
        return new LatLngBounds(projection.fromScreenLocation(mapBoundsSW),
                projection.fromScreenLocation(mapBoundsNE));
    }

    /**
     * Compares 2 map locations, and returns true if their coordinates differ by less than 0.000001 degrees
     *
     * @param l1 map camera position location 1
     * @param l2 map camera position location 2
     * @return true if both locations are practically the same
     */
    private static boolean isSameLocation(LatLng l1, LatLng l2) {
        // The tolerance is about a tenth of a metre in latitude, so tiny drift from animation
        // still counts as the same spot.
        return Math.abs(l1.latitude - l2.latitude) < 0.000001 &&
                Math.abs(l1.longitude  - l2.longitude) < 0.000001;
    }


    /**
     * Counts how many entries from the list have coordinates inside the given specified bounds
     *
     * @param currentBounds bounds to filter locations to be used for count
     * @return number of locations inside the bounds
     */
    private int countLocationsIn(LatLngBounds currentBounds, List<LatLng> locations) {
        int count = 0;
        for (LatLng latLng : locations) {
            if (currentBounds.contains(latLng)) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Default location, chosen by the country configured for the places api
     *
     * @return default map location
     */
    private static LatLng defaultLocation() {
        // Any other region value, or "country:ro", gives the same default coordinates. A null
        // setting would throw here.
        String region = SettingsLoader.getSettings().getNonBlankProperty("app.places.api.components");
        if (region.equals("country:ro")) {
           return new LatLng(45.6707934, 25.1412933);
        } else if (region.equals("country:sk")) {
            return new LatLng(48.147081, 17.119127);
        } else {
            return new LatLng(45.6707934, 25.1412933);
        }
    }
}
