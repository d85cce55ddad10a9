package com.evleto.android.core.presenter;

import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;

import com.evleto.android.core.model.Address3;
import com.evleto.android.core.module.SynchronizationService;
import com.evleto.android.core.ui.widgets.location.SuggestionSource;
import com.lormevo.android.widgets.util.GeocodeCallback;

/**
 * Encapsulates the logic for use cases around geolocation, geocoding, reverse geocoding etc.
 */
public interface LocationService extends SynchronizationService, SuggestionSource {
    /**
     * Turns coordinates into an address; geocode turns an address into a location.
     */
    bolts.Task<Address3> reverseGeocode(double latitude, double longitude, bolts.CancellationToken cancellationToken);
    bolts.Task<Location> geocode(Address3 address, bolts.CancellationToken cancellationToken);

    /**
     * Reports the result to the given callback instead of returning a task.
     */
    void requestAddress(Address3 address, String namespace, SessionService session, GeocodeCallback callback);
    /**
     * The returned AsyncTask lets the caller cancel the lookup.
     */
    AsyncTask startLocationTask(Location location, GeocodeListener listener);

    void addLocationListener(LocationListener listener);

    void stopLocationUpdates();
}
