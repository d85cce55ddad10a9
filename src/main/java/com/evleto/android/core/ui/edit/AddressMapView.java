package com.evleto.android.core.ui.edit;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * The map step of the address editor: the address sits under the centre of the map, and moving
 * the map moves the pin. Save keeps the position; reset asks for the address's own position again.
 */
public class AddressMapView extends FrameLayout {

    public interface OnResetLocationListener {
        void onResetLocation();
    }

    private static final float ZOOM = 17f;

    private final FrameLayout mapContainer;
    private final TextView targetView;
    private final CustomButton saveButton;
    private GoogleMap map;
    private double targetLatitude;
    private double targetLongitude;

    public AddressMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        mapContainer = new FrameLayout(context);
        mapContainer.setId(View.generateViewId());
        addView(mapContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        targetView = new TextView(context);
        targetView.setGravity(Gravity.CENTER);
        bar.addView(targetView);
        saveButton = new CustomButton(context, null);
        saveButton.setCustomText(R.string.misc_next);
        bar.addView(saveButton);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(bar, barParams);
    }

    /**
     * Opens the map at the given position, with the target's name under the pin when asked; a tap
     * on the name asks the listener for the address's own position.
     */
    public void show(final OnResetLocationListener listener, AppCompatActivity activity, String targetName, boolean showTarget,
                     double latitude, double longitude) {
        targetLatitude = latitude;
        targetLongitude = longitude;
        targetView.setText(targetName);
        targetView.setVisibility(showTarget ? VISIBLE : GONE);
        targetView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                listener.onResetLocation();
            }
        });
        if (map != null) {
            moveToLocation(latitude, longitude);
            return;
        }
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(mapContainer.getId(), fragment).commitAllowingStateLoss();
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                moveToLocation(targetLatitude, targetLongitude);
            }
        });
    }

    public void moveToLocation(double latitude, double longitude) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), ZOOM));
        }
    }

    public void setSaveListener(OnClickListener listener) {
        saveButton.setOnClickListener(listener);
    }

    public double getLatitude() {
        return map != null ? map.getCameraPosition().target.latitude : targetLatitude;
    }

    public double getLongitude() {
        return map != null ? map.getCameraPosition().target.longitude : targetLongitude;
    }

    /**
     * True once the map has been moved away from the position it was opened at.
     */
    public boolean hasMovedFromTarget() {
        return getLatitude() != targetLatitude || getLongitude() != targetLongitude;
    }
}
