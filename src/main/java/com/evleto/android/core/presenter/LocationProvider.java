/*
 * Supplies device location, address geocoding and place suggestions for a checkout screen.
 * addLocationListener stops any earlier request and seeds lastLocation from every provider's last
 * known fix. It then asks GPS or network for one fresh fix and, two seconds later, hands the
 * caller the best fix gathered; updateLastLocation and isBetterLocation decide which fix wins.
 * Geocoding runs GeocodeTask a second time with the alternate address format when the first
 * returns 0,0, and geocode and reverseGeocode wrap their callbacks in bolts Tasks.
 * stopLocationUpdates, also run by onStop, removes the location listener and the pending delayed
 * callback.
 */
package com.evleto.android.core.presenter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.widgets.location.SuggestionType;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.android.widgets.util.GeocodeCallback;
import com.lormevo.android.widgets.util.GeocodeTask;

public class LocationProvider extends AbstractSignalSource implements LocationService {

    // Fixes more than 2 minutes apart count as significantly newer or older
    private static final int MIN_TIME = 1000 * 60 * 2;

    /**
     * Token for the delayed callback, so stopLocationUpdates can cancel it without touching other
     * handler messages.
     */
    private static final String LABEL = "location_label";

    /**
     * Identifies this location permission request in the activity's permission result callback.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 3;

    /**
     * Created lazily by getHandler, so it binds to the looper of the thread that first needs it.
     */
    private Handler handler;

    private LocationManager locationManager;
    /**
     * Best fix seen so far, kept across calls to addLocationListener; it stays null until a fix
     * arrives and is replaced only by one isBetterLocation prefers.
     */
    private Location lastLocation;
    /**
     * Wrapper currently registered with the LocationManager; stopLocationUpdates unregisters it by
     * this reference.
     */
    private LocationListener locationListener;

    public LocationProvider(CheckoutScreen host) {
        super(host);

        locationManager = (LocationManager) CoreManager.getInstance().getApplication()
            .getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onStop() {
        stopLocationUpdates();
    }

    @Override
    public void addLocationListener(final LocationListener listener) {
        // Cancels the previous request and its pending two-second callback, so an earlier caller
        // cannot be handed a fix meant for this one.
        stopLocationUpdates();

        // A true result means a permission is missing, not that the check passed.
        if (ensureLocationPermission()) {
            // Permissions are missing; report the provider as disabled so that
            // the caller does not wait for a result.
            listener.onProviderDisabled("location_permissions");
            return;
        }

        // Fresh fixes are not forwarded directly; they only compete for lastLocation, and the
        // caller sees a fix through the delayed callback. Status and provider events pass straight
        // through.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateLastLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };

        // GPS state comes from the allowed-providers system setting, while network state comes
        // from the LocationManager.
        boolean isGpsEnabled = isGpsEnabled();
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With neither provider on, nothing is requested and no delayed callback is posted, so
        // this onProviderDisabled call is the caller's only answer.
        if (!isNetworkEnabled && !isGpsEnabled) {
            listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
        } else {
            // Every provider's last known fix is fed through updateLastLocation, so the delayed
            // callback has something to report even if no fresh fix arrives within two seconds.
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    updateLastLocation(location);
                }
            }

            if (isGpsEnabled) {
                try {
                    // A null looper means the single fix is delivered on the calling thread's
                    // looper.
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
                } catch (IllegalArgumentException e) {
                    // The network fallback is tried when the GPS request throws, and also when GPS
                    // is simply off.
                    if (isNetworkEnabled) {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                    }
                }
            } else if (isNetworkEnabled) {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            }

            // After 2 seconds provide the user with the best, possibly
            // stale, location collected so far.
            getHandler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Reads lastLocation when the callback runs, not when it is posted, so a fix
                    // arriving within the two seconds is included. It may pass null if no fix was
                    // ever recorded, so the listener must handle null.
                    listener.onLocationChanged(lastLocation);
                }
            }, LABEL, SystemClock.uptimeMillis() + 2000L);
        }
    }

    @Override
    public AsyncTask startLocationTask(Location location, GeocodeListener listener) {
        // Returns the running task so the caller keeps a handle to it.
        ReverseGeocodeTask task = new ReverseGeocodeTask(listener);
        task.execute(location);
        return task;
    }

    @Override
    public bolts.Task<Address3> reverseGeocode(final double latitude, final double longitude, final bolts.CancellationToken token) {
        // create is a static factory on bolts.Task, so calling it through a null-typed reference
        // does not dereference null.
        final bolts.Task.TaskCompletionSource source = ((bolts.Task) null).create();

        ReverseGeocodeTask task = new ReverseGeocodeTask(new GeocodeListener() {
            @Override
            public void onAddressResolved(Address3 address) {
                // A resolved address becomes the result unless the token was cancelled meanwhile.
                // The token is only checked once the lookup has finished, so cancelling does not
                // stop the background work.
                if (address != null) {
                    if (!token.isCancellationRequested()) {
                        source.setResult(address);
                    } else {
                        source.setCancelled();
                    }
                } else {
                    // A null address and onAddressUnavailable end the task with the same error.
                    source.setError(new Exception("Could not reverse geocode"));
                }
            }

            @Override
            public void onAddressUnavailable() {
                source.setError(new Exception("Could not reverse geocode"));
            }
        });

        // The provider label only tags this Location built from the given coordinates.
        Location location = new Location("geoapp");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        task.execute(location);

        return source.getTask();
    }

    @Override
    public void requestAddress(Address3 address3, String name, final SessionService session,
                               final GeocodeCallback callback) {
        final Address3 address = address3;
        // The accuracy and altitude fields are zeroed before the first save;
        // updatePlaceCoordinates later writes latitude and longitude into these same two fields.
        address.setAccuracy(0);
        address.setAltitude(0);
        final String placeName = name;
        // Store the address without coordinates first.
        session.saveAddressWithTagOption(getHost().getCart(), address, name, false, null);

        GeocodeCallback r = new GeocodeCallback() {
            @Override
            public void onLocationResult(double latitude, double longitude) {
                // Exactly 0,0 counts as failure. Example: formatAddress(false) geocodes to 0,0, so
                // formatAddress(true) is tried, and its result, even 0,0 again, is saved and
                // passed to the callback without a third attempt.
                if (latitude == 0 && longitude == 0) {
                    // Geocoding failed, retry with the alternate address format.
                    GeocodeCallback s = new GeocodeCallback() {
                        @Override
                        public void onLocationResult(double latitude, double longitude) {
                            updatePlaceCoordinates(session, placeName, address.getFlags(), address.getLatitudeBits(),
                                    latitude, longitude);
                            callback.onLocationResult(latitude, longitude);
                        }
                    };

                    GeocodeTask secondTask = new GeocodeTask(s, SettingsLoader.getSettings().getString("app.maps.api.key"));
                    secondTask.execute(address.formatAddress(true));
                } else {
                    updatePlaceCoordinates(session, placeName, address.getFlags(), address.getLatitudeBits(),
                            latitude, longitude);
                    callback.onLocationResult(latitude, longitude);
                }
            }
        };

        // Both attempts run asynchronously with the same maps key, so requestAddress returns
        // before any coordinates are saved.
        GeocodeTask task = new GeocodeTask(r, SettingsLoader.getSettings().getString("app.maps.api.key"));
        task.execute(address.formatAddress(false));
    }

    @Override
    public bolts.Task<Location> geocode(final Address3 address, final bolts.CancellationToken token) {
        final bolts.Task.TaskCompletionSource source = ((bolts.Task) null).create();

        final GeocodeCallback geocodeCallback = new GeocodeCallback() {
            @Override
            public void onLocationResult(double latitude, double longitude) {
                // Cancellation is checked only on the first result; once the retry starts, its
                // result is always set.
                if (!token.isCancellationRequested()) {
                    // Unlike a null address in reverseGeocode, a second 0,0 result here still
                    // becomes a Location at 0,0 rather than an error.
                    if (latitude == 0 && longitude == 0) {
                        // Geocoding failed, retry with the alternate address format.
                        GeocodeCallback s = new GeocodeCallback() {
                            @Override
                            public void onLocationResult(double latitude, double longitude) {
                                Location location = new Location("geoapp");
                                location.setLatitude(latitude);
                                location.setLongitude(longitude);

                                source.setResult(location);
                            }
                        };

                        GeocodeTask secondTask = new GeocodeTask(s, SettingsLoader.getSettings().getString("app.maps.api.key"));
                        secondTask.execute(address.formatAddress(true));
                    } else {
                        Location location = new Location("geoapp");
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);

                        source.setResult(location);
                    }
                } else {
                    source.setCancelled();
                }
            }
        };

        GeocodeTask task = new GeocodeTask(geocodeCallback, SettingsLoader.getSettings().getString("app.maps.api.key"));
        task.execute(address.formatAddress(false));

        return source.getTask();
    }

    @Override
    public List<String> suggest(String contentFilter, SuggestionType so) {
        // Network failures return this empty list, so callers never get null.
        List<String> results = new ArrayList<>();

        StringBuilder jsonResults = new StringBuilder();
        HttpURLConnection conn = null;

        try {
            // The key, the place type from SuggestionType and the components value are appended as
            // they are; only the user's input is URL-encoded.
            String gapisKey = SettingsLoader.getSettings().getNonBlankProperty("app.places.api.key");
            String includeType = so.getPlaceType();
            String components = SettingsLoader.getSettings().getNonBlankProperty("app.places.api.components");

            StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json?sensor=true&key=");
            sb.append(gapisKey);
            sb.append("&types=").append(includeType);
            sb.append("&components=").append(components);
            sb.append("&input=").append(URLEncoder.encode(contentFilter, "utf8"));

            // The request blocks the calling thread, and Android refuses network I/O on the main
            // thread, so suggest must be called from a background thread.
            conn = (HttpURLConnection)new URL(sb.toString()).openConnection();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            char[] buff = new char[1024];
            int read;
            // Reads the body in 1024-char chunks until end of stream, decoded with the platform
            // default charset.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return results;
        } catch (IOException e) {
            e.printStackTrace();
            return results;
        } finally {
            // Runs after success and after either caught failure, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Parsing starts only after the connection is closed. If the body has no predictions
            // array, the empty list is returned; if an entry lacks a description, the descriptions
            // gathered before it are returned.
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray jsonPredictions = jsonObj.getJSONArray("predictions");

            results = new ArrayList<>(jsonPredictions.length());
            for (int i = 0; i < jsonPredictions.length(); i++) {
                // Remove the diacritics from the description.
                String description = CoreUtils.stripDiacritics(jsonPredictions.getJSONObject(i).getString("description"));

                results.add(description);
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        return results;
    }

    /**
     * Returns true when the location permissions are missing, asking for them
     * if an activity is available.
     */
    public static boolean ensureLocationPermission() {
        // Below Android 6.0 permissions are granted at install, so the check is skipped and false
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Application application = CoreManager.getInstance().getApplication();

            // Both fine and coarse must be granted; lacking either one triggers a request for
            // both.
            if (ActivityCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                final Activity activity = CoreManager.getInstance().getCurrentActivity();
                // True is returned whether or not an activity is available, since the permission
                // dialog answers asynchronously and cannot change this call's result.
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            LOCATION_PERMISSION_REQUEST_CODE);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Finds the saved address by id when addressIndex is positive and by addressKey otherwise;
     * callers pass the address's flags and latitude bits. Latitude is written through setAccuracy
     * and longitude through setAltitude, and nothing is saved when the lookup returns null.
     */
    private void updatePlaceCoordinates(SessionService session, String placeName, int addressIndex,
                                               long addressKey, double latitude, double longitude) {
        Address3 networkAddress;
        if (addressIndex > 0) {
            networkAddress = session.loadOrderById(addressIndex);
        } else {
            networkAddress = session.findOrder(addressKey);
        }

        if (networkAddress != null) {
            networkAddress.setAccuracy(latitude);
            networkAddress.setAltitude(longitude);

            session.saveAddressWithTagOption(getHost().getCart(), networkAddress, placeName, false, null);
        }
    }

    @Override
    public void stopLocationUpdates() {
        // Before any request the listener is null and only the handler cleanup runs.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        getHandler().removeCallbacksAndMessages(LABEL);
    }

    private void updateLastLocation(Location location) {
        // Null fixes are ignored; the first non-null fix is always taken because isBetterLocation
        // returns true for a null old fix.
        if (location != null && isBetterLocation(location, lastLocation)) {
            this.lastLocation = location;
        }
    }

    protected boolean isBetterLocation(Location newLocation, Location oldLocation) {
        if (oldLocation == null) {
            return true;
        }

        // getTime is in milliseconds, so the delta is compared with MIN_TIME, which is 120000.
        long timeDelta = newLocation.getTime() - oldLocation.getTime();

        boolean isSignificantlyNewer = timeDelta > MIN_TIME;
        boolean isSignificantlyOlder = timeDelta < -MIN_TIME;
        boolean isNewer = timeDelta > 0;

        // Example: a fix three minutes newer wins whatever its accuracy, and one three minutes
        // older always loses.
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so a positive delta means the new fix is less precise.
        // The int cast truncates, so a difference under one metre counts as neither more nor less
        // accurate.
        int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = equalProviders(newLocation.getProvider(),
                oldLocation.getProvider());

        // Example: old fix at 50 m, new fix 60 s later at 100 m gives a delta of 50, which is less
        // accurate but not over 200, so the new fix wins only if both share a provider. At 300 m
        // it always loses, while an older but more accurate fix within two minutes still wins.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Two null providers count as equal.
     */
    private boolean equalProviders(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * A missing setting is treated as an empty string, so GPS counts as off; otherwise it is on
     * when the provider list contains the GPS provider name.
     */
    private boolean isGpsEnabled() {
        String action = Settings.System.LOCATION_PROVIDERS_ALLOWED;
        ContentResolver contentResolver = CoreManager.getInstance().getApplication().getContentResolver();
        String locationAllowed = Settings.System.getString(contentResolver, action);
        locationAllowed = locationAllowed == null ? "" : locationAllowed;

        return locationAllowed.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * new Handler() needs a looper on the current thread, so the first caller must run on a looper
     * thread such as the main thread.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }

        return handler;
    }

    /**
     * Updates start only when addLocationListener is called, so there is nothing to begin here.
     */
    @Override
    public void onStart() {

    }
}
