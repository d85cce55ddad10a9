/*
 * Map step of the address editor. show attaches or reuses a SupportMapFragment in amv_map, waits
 * for the GoogleMap asynchronously, then centres it on the target position. The camera centre is
 * the chosen point: getLatitude and getLongitude read it back, and hasMovedFromTarget compares it
 * with the target. Reset and save clicks go to listeners supplied by the caller.
 */
package com.evleto.android.core.ui.edit;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * Second step of the address editor: a map centred on the address, where the pin is the centre of
 * the map. Moving the map moves the pin; reset asks for the address's own position again.
 */
public class AddressMapView extends FrameLayout
{
	public interface OnResetLocationListener
	{
		void onResetLocation();
	}

	/**
	 * Zoom level used for every camera move.
	 */
	private static final float ZOOM = 17f;

	private TextView titleView;
	/**
	 * Null until onMapReady runs; until then the getters fall back to the target position.
	 */
	private GoogleMap map;
	private double targetLatitude;
	private double targetLongitude;
	private OnResetLocationListener resetListener;

	public AddressMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.address_map_view, this);
		titleView = (TextView) findViewById(R.id.amv_title);
		findViewById(R.id.amv_reset).setOnClickListener(new DebouncedClickListener()
		{
			@Override
			protected void doOnClick(View v)
			{
				if (resetListener != null)
				{
					resetListener.onResetLocation();
				}
			}
		});
	}

	/**
	 * Shows the address named targetName at the given position; with showTarget the position is
	 * also marked, so a pin moved away from it can be compared.
	 */
	public void show(OnResetLocationListener listener, AppCompatActivity activity, String targetName, final boolean showTarget,
					 final double latitude, final double longitude)
	{
		resetListener = listener;
		titleView.setText(targetName);
		targetLatitude = latitude;
		targetLongitude = longitude;

		SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.amv_map);
		// The fragment is reused when present; a new one is committed with commitNow, so it is
		// attached before getMapAsync is called.
		if (fragment == null)
		{
			fragment = new SupportMapFragment();
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.amv_map, fragment).commitNow();
		}
		fragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				map = googleMap;
				if (showTarget)
				{
					map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
				}
				// The camera is placed only once the map exists; moveToLocation does nothing
				// before that.
				moveToLocation(latitude, longitude);
			}
		});
	}

	public void moveToLocation(double latitude, double longitude)
	{
		if (map != null)
		{
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), ZOOM));
		}
	}

	public double getLatitude()
	{
		return map != null ? map.getCameraPosition().target.latitude : targetLatitude;
	}

	public double getLongitude()
	{
		return map != null ? map.getCameraPosition().target.longitude : targetLongitude;
	}

	public boolean hasMovedFromTarget()
	{
		// Exact comparison with the target. Before the map is ready it is always false, since both
		// getters return the target; once the map is ready, any difference in the camera centre
		// counts.
		return getLatitude() != targetLatitude || getLongitude() != targetLongitude;
	}

	/**
	 * Sets the click listener of the amv_save button; each call replaces the previous one.
	 */
	public void setSaveListener(DebouncedClickListener listener)
	{
		findViewById(R.id.amv_save).setOnClickListener(listener);
	}
}
