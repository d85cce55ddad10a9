package com.evleto.android.core.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.Map;

/**
 * Custom Target implementation, used for fetching bitmaps from the network, and transforming them (using Transformation),
 * and then using the result as marker bitmap
 */

public class MarkerIconTarget implements Target {

    /**
     * corner radius used for decorating the logo bitmap
     */
    private int cornerRadius = CoreUtils.dpToPx(4);

    /**
     * reference to the marker that uses this target (which will be updated with with bitmap)
     */
    Marker marker;

    /**
     * the marker options that should be used for adding the newly fetched logo as marker
     */
    private MarkerOptions markerOptions;

    /**
     * reference to the bitmap (resulted after transformation that was done)
     */
    private Bitmap bitmap;

    /**
     * the width / height of the marker logo
     */
    private int markerSize;

    /**
     * reference to the google map instance - used for adding markers
     */
    private GoogleMap map;

    /**
     * callback handed in at construction
     */
    private Runnable callback;

    /**
     * reference to the map of the markers that should be handled
     */
    private Map<Marker, Branch> markers;

    /**
     * reference to the open diner bLocation which is used for setting up the marker
     */
    private Branch location;

    /**
     * Used for fetching the marker logo image using picasso
     *
     * @param location open diner bLocation whose marker logo we are trying to fetch
     * @param map      reference to the actual google map
     * @param markers  hash-map of markers (to be updated with the newly added marker for this target)
     */
    public MarkerIconTarget(Branch location, 
    		GoogleMap map, 
    		Map<Marker, Branch> markers,
                            Runnable callback) {
        this.map = map;
        this.markers = markers;
        this.location = location;
        this.callback = callback;
    }

    /**
     * Adds a new marker
     */
    public Marker addMarker(Context context, int[] dimensions) {
        // The logo is made smaller than the pin by three corner radii. For example, a 40 px pin
        // with a 4 px radius gives 28 px.
        markerSize = dimensions[0] - 3 * cornerRadius;
        if (location.getGeoLocation() == null) {
            // Without a geo location no marker is added, and the last marker is returned, which is
            // null on first use.
            return marker;
        }
        // A branch's address keeps its position in accuracy and altitude, as the location list gives it.
        LatLng latLng = new LatLng(location.getGeoLocation().getAccuracy(), location.getGeoLocation().getAltitude());

        markerOptions = new MarkerOptions().position(latLng);
        // The bordered pin is shown right away, and replaced once the logo bitmap loads.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.rp_pin_border));
        marker = map.addMarker(markerOptions);
        // The map gets the placeholder marker now, so lookups work before the logo arrives.
        markers.put(marker, location);
        String picture = location.getLogoUrl();
        // The branch logo is preferred. The brand logo is used only when the branch logo is empty.
        if (TextUtils.isEmpty(picture)) {
            picture = location.getName3();
        }
        if (!TextUtils.isEmpty(picture)) {
            String logoUrl = CoreUtils.buildRestaurantLogoUrl(picture);
            Picasso.get().load(logoUrl)
                    .resize(markerSize, markerSize)
                    .transform(new MarkerTransformation(logoUrl))
                    .into(this);
        }
        return marker;
    }

    class MarkerTransformation implements Transformation {

        /**
         * Used as Picasso's transformation cache key, so the same logo URL reuses the same
         * transformed bitmap.
         */
        private String key;

        public MarkerTransformation(String key) {
            this.key = key;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int color = location.getColor();
            // A logo colour of 0 means unset and falls back to the brand colour.
            if (color == 0) {
                color = CoreManager.getInstance().getApplication().getResources().getColor(R.color.main_color);
            }
            Bitmap resultBitmap = ColorBitmapProvider.getInstance()
                    .createRoundedBitmap(source, color, markerSize, cornerRadius);
            // The source is recycled only when a new bitmap was made. Recycling the returned
            // bitmap would break it.
            if (resultBitmap != source) {
                source.recycle();
            }

            return resultBitmap;
        }

        @Override
        public String key() {
            return key;
        }
    }

    /**
     * Logo was fetched successfully, and transformation were applied, now use the bitmap as marker logo
     *
     * @param transformedBitmap fetched, transformed final bitmap
     */
    @Override
    public void onBitmapLoaded(Bitmap transformedBitmap, Picasso.LoadedFrom from) {
        bitmap = transformedBitmap;
        // The old marker is dropped from the map first, so the old key does not stay pointing at
        // this branch.
        markers.remove(marker);
        try {
            // Removal may throw if the marker is already gone. That is ignored, so the new marker
            // is still added.
            marker.remove();
        } catch (IllegalArgumentException e) {
            //no-op
        }

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        // A new marker is added with the same options, so callers holding the old Marker reference
        // now hold a removed marker.
        marker = map.addMarker(markerOptions);
        markers.put(marker, location);
        if (callback != null) {
            callback.run();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        //no-op
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        //no-op
    }

}
