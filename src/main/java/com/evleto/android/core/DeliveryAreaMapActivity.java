/*
 * Shows the delivery area passed in the launching intent as a shaded polygon on a hybrid map, with
 * the up button acting as back. The map is requested asynchronously from both onCreate and
 * onResume, guarded so that only one request is made. When the map arrives, drawDeliveryArea reads
 * the "MapPolygon" extra, adds each point to a polygon and to a bounds builder, and fits the
 * camera to those bounds.
 */
package com.evleto.android.core;

import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.List;

public class DeliveryAreaMapActivity extends DrawerBaseActivity {

	/**
	 * Null until the onMapReady callback runs. drawDeliveryArea is only called once it is set.
	 */
	private GoogleMap map;
	private boolean mapRequested;
	
	@Override
	protected boolean hasSavedSession() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must contain a SupportMapFragment with id map. Otherwise findFragmentById
		// returns null and getMapAsync throws NullPointerException.
		setContentView(R.layout.maps);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.checkout_checkout_hint_deliveryArea_label));
		
		shouldRestartApp();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		shouldRestartApp();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		    case android.R.id.home:
		        onBackPressed();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}
	
	// Requests the map once; the delivery area is drawn when it is ready.
	private void shouldRestartApp() {
		// Runs from both onCreate and onResume; the checks keep a second async request from
		// being issued once the map has been requested, even before the callback fires.
		if (map == null && !mapRequested) {
			mapRequested = true;
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                	DeliveryAreaMapActivity.this.map = googleMap;
                	if (DeliveryAreaMapActivity.this.map != null) {
                		drawDeliveryArea();
                	}
                }
            });
		}
    }
	
	private void drawDeliveryArea() {
		// The extra must be a serializable List of LatLng. When it is absent, nothing is drawn and
		// the camera is left where it is.
		List<LatLng> deliveryArea = (List<LatLng>) getIntent().getSerializableExtra("MapPolygon");
		LatLngBounds.Builder builder = LatLngBounds.builder();
		// An empty list passes this check but leaves the builder with no points, and
		// builder.build() then throws IllegalStateException.
		if (deliveryArea != null) {
			List<LatLng> list = new ArrayList<LatLng>();
			for (LatLng mapPoint: deliveryArea) {
				list.add(mapPoint);
				builder.include(mapPoint);
			}
	
			PolygonOptions poly = new PolygonOptions();
			poly.addAll(list);
			// Stroke and fill use the same color, so the outline blends into the shaded area.
			poly.strokeColor(getResources().getColor(R.color.semi_transparent));
			poly.fillColor(getResources().getColor(R.color.semi_transparent));
			
			map.addPolygon(poly);
			
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			// Fits the bounds of all polygon points into a screen-sized area, with the big_margin
			// dimension as padding in pixels.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), CoreUtils.getScreenWidth(), CoreUtils.getScreenHeight(), getResources().getDimensionPixelSize(R.dimen.big_margin)));
		}
	}

}
