/*
 * Builds, in code, a column holding a detail frame, a short map, a full-map link and a scrolling
 * list of places. reload asks the activity's place list provider for the places of the current
 * order type and address. A cancellation token lets only the latest request update the list, and
 * showPlaces fills the rows and the markers. The map arrives asynchronously, so the markers are
 * drawn by whichever comes last, the map or the places. A PlaceNavigator drives the map states
 * through the NavigationHost callbacks here, which resize the map, hide or show the list and put
 * one place's row over it.
 */
package com.evleto.android.core.ui.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.StringPair;
import com.evleto.android.core.utils.CoreUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

/**
 * The places near the chosen address for the chosen order type, from the activity's place list
 * provider. A row opens its restaurant. Above the list the map shows a marker for each place; it
 * is the host of the PlaceNavigator, which opens the full map, expands a tapped marker and, on a
 * second tap, shows its place's row over the map.
 */
public class PlacesFragment extends Fragment implements Reloadable, NavigationHost {

    /**
     * UNDEFINED until setup, and reload does nothing while it stays so.
     */
    private OrderType orderType = OrderType.UNDEFINED;
    private Address address;
    /**
     * The delivery schedule of the service area, kept for the rows of a delivery list.
     */
    private StringPair schedule;
    /**
     * Null before onCreateView and after onDestroyView; setup and the load continuation use it to
     * tell whether a view exists.
     */
    private LinearLayout listView;
    private ScrollView scrollView;
    private FrameLayout mapView;
    private FrameLayout detailView;
    private TextView fullMap;
    private GoogleMap map;
    private PlaceNavigator navigator;
    /**
     * Maps each marker on the map to its place, for the click listener and findMarker; it is
     * passed to every MarkerIconTarget.
     */
    private final Map<Marker, Branch> markers = new HashMap<>();
    /** Held here: Picasso keeps its targets only weakly. */
    private final Map<String, MarkerIconTarget> markerIcons = new HashMap<>();
    /**
     * The last places loaded, kept so the markers can be drawn when the map comes after the list.
     */
    private List<Branch> places = new ArrayList<>();
    /**
     * One source per request. It is cancelled when a new request starts or the view goes, so a
     * late answer never reaches the list.
     */
    private CancellationTokenSource cancelSource;
    /**
     * One guard object, passed to every row: the list rows and the detail row alike.
     */
    private final AtomicReference<Boolean> clickGuard = new AtomicReference<>(true);

    public static PlacesFragment newInstance() {
        return new PlacesFragment();
    }

    /**
     * The same instance serves every order type; each setup loads the list again once the view is
     * there.
     */
    public void setup(OrderType orderType, Address address, StringPair schedule) {
        this.orderType = orderType;
        this.address = address;
        this.schedule = schedule;
        // Before the view exists nothing loads here; onCreateView loads then.
        if (listView != null) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(container.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(android.R.color.white));
        detailView = new FrameLayout(container.getContext());
        detailView.setVisibility(View.GONE);
        root.addView(detailView);
        mapView = new FrameLayout(container.getContext());
        // The map fragment is added into this frame by its id, so the frame needs an id unique in
        // the view hierarchy.
        mapView.setId(View.generateViewId());
        mapView.setBackgroundColor(getResources().getColor(R.color.free_delivery_bg));
        // The list mode map height; showList brings the map back to the same 160 dp.
        root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(160)));
        fullMap = new TextView(container.getContext());
        fullMap.setText(R.string.home_map_show);
        fullMap.setGravity(Gravity.CENTER);
        fullMap.setPadding(0, CoreUtils.dpToPx(12), 0, CoreUtils.dpToPx(12));
        fullMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.openFullMap();
            }
        });
        root.addView(fullMap);
        scrollView = new ScrollView(container.getContext());
        listView = new LinearLayout(container.getContext());
        listView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listView);
        // A height of 0 with weight 1 lets the list take all the height left below the map and the
        // link.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Created before the map is ready. selectMarker is only called from the marker listener,
        // which is set once the map exists.
        navigator = new PlaceNavigator(this, false);
        SupportMapFragment mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().add(mapView.getId(), mapFragment).commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the click, so the map's default behaviour of an
                        // info window and camera move is skipped, and the navigator decides.
                        navigator.selectMarker(marker, markers.get(marker));
                        return true;
                    }
                });
                // Draws the places already loaded when the map arrives after them; if none have
                // come yet, showPlaces draws them later.
                showMarkers();
            }
        });
        reload();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a request still running, so its continuation does not build rows into a view
        // that is gone.
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        // Marks the view as gone for setup and for the continuation.
        listView = null;
    }

    @Override
    public void reload() {
        // Nothing to load before setup, or once the fragment is detached.
        if (orderType == OrderType.UNDEFINED || getActivity() == null) {
            return;
        }
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        cancelSource = new CancellationTokenSource();
        // The loading view stays until the answer replaces it.
        listView.removeAllViews();
        listView.addView(EmptyStateViews.createNoLoadingView(getContext()));

        ((ProviderSource) getActivity()).getPlaceListProvider().loadPlaces(orderType, address, null, cancelSource.getToken())
                .continueWith(new Continuation<Pair<List<Branch>, Integer>, Void>() {
                    @Override
                    public Void then(Task<Pair<List<Branch>, Integer>> task) {
                        // A cancelled task means a newer request or a destroyed view took over, so
                        // its result is dropped. The continuation also gets the token, so a cancel
                        // before it starts skips it.
                        if (listView == null || task.isCancelled()) {
                            return null;
                        }
                        listView.removeAllViews();
                        if (task.isFaulted()) {
                            // The no-connection view gets this fragment as its Reloadable, so its
                            // retry runs reload.
                            listView.addView(EmptyStateViews.createNoConnectionView(getContext(), PlacesFragment.this));
                        } else if (task.getResult().first.isEmpty()) {
                            // An empty result shows the no-locations view for the current order
                            // type.
                            listView.addView(EmptyStateViews.createNoLocationsView(getContext(), orderType, null));
                        } else {
                            showPlaces(task.getResult().first);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR, cancelSource.getToken());
    }

    private void showPlaces(List<Branch> places) {
        this.places = places;
        showMarkers();
        CuisineCatalog cuisines = CoreManager.getInstance().getSession().getDelivery().getRestaurantLanguage();
        // One clock reading for all rows, so every row judges its service hours at the same
        // moment.
        long now = ServiceHours.getInstance().getCurrentDate().getTime();
        for (int i = 0; i < places.size(); i++) {
            Branch branch = places.get(i);
            PlacesLormevoItemView row = new PlacesLormevoItemView(getContext());
            // The flag passed after the cuisines is false only for the first row.
            row.bind(branch, orderType, address, now, branch.getCurrency(), cuisines, clickGuard, i > 0, HomeListType.NEARBY);
            listView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** A marker for each place listed, the camera taking them all in with the address. */
    private void showMarkers() {
        // Waits for both the map and the places. It is called from each side and draws once both
        // are there.
        if (map == null || places.isEmpty()) {
            return;
        }
        // The old markers come off the map first, so a second load does not stack them.
        for (Marker old : markers.keySet()) {
            old.remove();
        }
        markers.clear();
        markerIcons.clear();
        int size = getResources().getDimensionPixelSize(R.dimen.home_place_logo);
        List<LatLng> points = new ArrayList<>();
        for (Branch place : places) {
            // Each target gets the map and the shared markers map. It is kept by place id, so it
            // stays reachable and getPlaceIcon can find its bitmap.
            MarkerIconTarget icon = new MarkerIconTarget(place, map, markers, null);
            markerIcons.put(place.getId(), icon);
            Marker marker = icon.addMarker(getContext(), new int[] {size, size});
            // A place that got no marker is left out of the points the camera fits.
            if (marker != null) {
                points.add(marker.getPosition());
            }
        }
        // The camera takes in every marker around the address, or around the first marker when
        // there is no address.
        LatLng here = address != null ? new LatLng(address.getLatitude(), address.getLongitude()) : points.get(0);
        MapCameraHelper.getInstance().showLocations(map, points, here, null);
    }

    /**
     * Back goes from a place's row or the full map to the list first; from the list the activity
     * leaves it.
     */
    public boolean handleBackPressed() {
        // False until the view was built; otherwise the navigator decides.
        return navigator != null && navigator.goBack();
    }

    @Override
    public void pushDetailView(Runnable after, boolean raised) {
        // The place the navigator selected. It must be a Branch, as every marker here maps to one.
        Branch place = (Branch) navigator.place;
        PlacesLormevoItemView row = new PlacesLormevoItemView(getContext());
        // Bound like a list row, with the same guard, with false for the flag and the time read at
        // this moment.
        row.bind(place, orderType, address, ServiceHours.getInstance().getCurrentDate().getTime(), place.getCurrency(),
                CoreManager.getInstance().getSession().getDelivery().getRestaurantLanguage(), clickGuard, false, HomeListType.NEARBY);
        detailView.removeAllViews();
        detailView.addView(row);
        detailView.setVisibility(View.VISIBLE);
        // There is no animation here; the callback runs at once.
        after.run();
    }

    @Override
    public void hideDetailView(Runnable after) {
        detailView.setVisibility(View.GONE);
        after.run();
    }

    @Override
    public void collapseDetail(Runnable after) {
        // Collapsing is the same as hiding, because the detail row has no collapsed state.
        hideDetailView(after);
    }

    @Override
    public void showList(Runnable after) {
        detailView.setVisibility(View.GONE);
        // Back to the 160 dp set in onCreateView.
        mapView.getLayoutParams().height = CoreUtils.dpToPx(160);
        mapView.requestLayout();
        scrollView.setVisibility(View.VISIBLE);
        fullMap.setVisibility(View.VISIBLE);
        if (after != null) {
            after.run();
        }
    }

    @Override
    public void showMapView(Runnable after) {
        // The map grows to its own height plus the list's and the link's, measured before these
        // are hidden. Example: 160 + 500 + 40 gives 700 px, the whole column below the detail
        // frame.
        mapView.getLayoutParams().height = scrollView.getHeight() + mapView.getHeight() + fullMap.getHeight();
        scrollView.setVisibility(View.GONE);
        fullMap.setVisibility(View.GONE);
        mapView.requestLayout();
        after.run();
    }

    @Override
    public void setMapVisible(boolean vis, Runnable after) {
        mapView.setVisibility(vis ? View.VISIBLE : View.GONE);
        if (after != null) {
            after.run();
        }
    }

    @Override
    public void setMapSpecialVisible(boolean vis, Runnable after) {
        setMapVisible(vis, after);
    }

    @Override
    public Bitmap getDefaultIcon() {
        // Decoded again on every call.
        return BitmapFactory.decodeResource(getResources(), R.drawable.rp_pin_border);
    }

    @Override
    public Marker findMarker(Product place) {
        for (Map.Entry<Marker, Branch> entry : markers.entrySet()) {
            // Matched by id, not by object, so a place object from elsewhere still finds its
            // marker.
            if (entry.getValue().getId().equals(place.getId())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void animateMarkerTo(Marker m, GoogleMap.CancelableCallback cancel) {
        // Keeps the current zoom and only pans, over 300 ms; the callback is the map's notice of
        // the end or an interruption.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), map.getCameraPosition().zoom), 300, cancel);
    }

    @Override
    public void moveCameraTo(Marker m, Runnable after) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), map.getCameraPosition().zoom));
        after.run();
    }

    @Override
    public void setMarkerExpanded(Marker m, boolean expanded, Runnable done) {
        if (done != null) {
            done.run();
        }
    }

    @Override
    public Bitmap getPlaceIcon(Product place) {
        MarkerIconTarget icon = markerIcons.get(place.getId());
        // Null for a place that has no target in markerIcons.
        return icon != null ? icon.getBitmap() : null;
    }

    /**
     * The list does not wait for the location permission.
     */
    public boolean onPermissionsResult(boolean granted) {
        // Always false, so the permission result is never taken here.
        return false;
    }
}
