/*
 * Dialog that lets the user pick an address from the device position or from typed fields, then
 * hands it to a HomeAddressListener. The device position comes from location updates and is
 * reverse-geocoded through the session's location service. A typed address is geocoded to
 * coordinates and then reverse-geocoded for city and postal code. Both paths end in saveLocation,
 * which asks the listener to check the address, closes the dialog, and reports the address only
 * when the check succeeds. geocodeTask holds the cancellation source of the latest typed lookup,
 * and detaching the window cancels it and stops location updates.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.GeocodeListener;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.widgets.container.BaseDialog;
import com.evleto.android.core.ui.widgets.location.LocationListener2;
import com.evleto.android.core.ui.widgets.location.LocationPickerView;
import com.evleto.android.core.ui.widgets.location.SuggestionSource;

public class ChooseLocationDialog extends BaseDialog implements LocationListener2 {
    /**
     * Receives checkAddress and onAddressChosen calls from saveLocation.
     */
    private HomeAddressListener callback;
    private LocationPickerView locationView;
    /**
     * Run by scanAddress after the dialog hides; it is the only path that leaves without saving an
     * address.
     */
    private Runnable onDone;
    /**
     * Address built from the latest device fix; the geocode callbacks fill in its street and city
     * fields before it is saved.
     */
    private Address currentLocation;
    /**
     * Cancellation source for the typed-address chain; it is replaced on each lookup so that only
     * the newest chain keeps a live token.
     */
    private bolts.CancellationTokenSource geocodeTask;

    public ChooseLocationDialog(Context context, HomeAddressListener callback,
                                Runnable onDone, SuggestionSource suggestionSource, int buttonMode) {
        // The dialog title comes from resources, so the context must be able to resolve
        // R.string.home_chooseLocation_title.
        super(context, context.getResources().getString(R.string.home_chooseLocation_title));
        this.callback = callback;
        // The picker view reports user actions back to this dialog through the LocationListener2
        // methods below.
        this.locationView = new LocationPickerView(getContext(), this, suggestionSource, buttonMode);
        this.onDone = onDone;

        addView(this.locationView);
    }

    public void setLocation(Address location) {
        this.locationView.setLocation(location);
    }

    @Override
    public void useCurrentLocation() {
        startLocationUpdates();
    }

    @Override
    public bolts.Task<Address3> observeLocation() {
        return null;
    }

    @Override
    public void submitAddress(String building, String street, String zipCode, boolean isDefault) {
        Address address = new Address(
                building,
                street,
                zipCode,
                Address.LocationType.USER_ADDRESS);
        // Goes through resolveAddress, which geocodes unless both coordinates on the new Address
        // are already positive.
        resolveAddress(address);

    }

    @Override
    public void scanAddress() {
        // Closes without calling the listener, then hands control to onDone.
        hide();
        onDone.run();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending typed lookup so its continuations do not act after the window is gone.
        if (this.geocodeTask != null) {
            this.geocodeTask.cancel();
        }
        // Device updates are stopped here as well, since a listener added in startLocationUpdates
        // would otherwise keep receiving fixes.
        CoreManager.getInstance().getSession().getLocationService().stopLocationUpdates();
    }

    private void startLocationUpdates() {
        showProgress();
        // Each call registers a new listener with the location service; updates end through
        // stopLocationUpdates, which hideProgress and onDetachedFromWindow both call.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // Coordinates are stored first, so onAddressUnavailable can still save a
                    // position that has no street data.
                    currentLocation = new Address(location.getLatitude(), location.getLongitude(), Address.LocationType.NEAR_ME);
                    CoreManager.getInstance().getSession().getLocationService().startLocationTask(location, new GeocodeListener() {
                        @Override
                        public void onAddressResolved(Address3 address) {
                            if (address != null) {
                                currentLocation.setAddressLine(address.getAddressLine());
                                currentLocation.setStreet(address.getStreet());
                                currentLocation.setStreetNumber(address.getStreetNumber());
                                currentLocation.setCity(address.getCity());
                                currentLocation.setPostalCode(address.getPostalCode());
                                // saveLocation also hides progress, so the hideProgress call below
                                // runs a second time on this path.
                                saveLocation(currentLocation);
                            } else {
                                showLocationError();
                            }

                            // Runs after both outcomes, so the spinner ends and updates stop
                            // whether or not an address came back.
                            hideProgress();
                        }

                        @Override
                        public void onAddressUnavailable() {
                            // Saves the bare NEAR_ME coordinates when no address lookup is
                            // possible.
                            saveLocation(currentLocation);
                        }
                    });
                } else {
                    showLocationError();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Only a disabled provider is reported; status changes and enabling are ignored.
                showLocationServicesOff();
            }
        };
        CoreManager.getInstance().getSession().getLocationService().addLocationListener(locationListener);
    }

    private void resolveAddress(final Address address) {
        showProgress();
        // The geocoder is skipped only when both coordinates are above zero. A point with a
        // negative latitude or longitude, such as (40.7, -74.0), still goes through geocoding.
        if (address.getLongitude() > 0.0D && address.getLatitude() > 0.0D) {
            Location location = new Location("Custom");
            location.setLatitude(address.getLatitude());
            location.setLongitude(address.getLongitude());
            saveLocation(address);
        } else {
            // Cancelling the previous source makes an earlier lookup's chain end as cancelled,
            // which leaves the newest submission as the only one that can save.
            if (this.geocodeTask != null) {
                this.geocodeTask.cancel();
            }

            this.geocodeTask = new bolts.CancellationTokenSource();
            // geocode the typed address, then look up its details from the found coordinates
            CoreManager.getInstance().getSession().getLocationService().geocode(address, this.geocodeTask.getToken()).continueWithTask(new bolts.Continuation<Location, bolts.Task<Address3>>() {
                @Override
                public bolts.Task<Address3> then(bolts.Task<Location> locationTask) throws Exception {
                    // Only a completed, uncancelled, unfaulted task with a non-null Location
                    // passes. Any other outcome falls through to the exception below.
                    if (locationTask.isCompleted() && !locationTask.isCancelled() && !locationTask.isFaulted() && locationTask.getResult() != null) {
                        double latitude = locationTask.getResult().getLatitude();
                        double longitude = locationTask.getResult().getLongitude();
                        address.setLatitude(latitude);
                        address.setLongitude(longitude);
                        // A result of (0, 0) counts as not found. The coordinates are still
                        // written to the address before the exception is thrown.
                        if (latitude != 0.0D || longitude != 0.0D) {
                            return CoreManager.getInstance().getSession().getLocationService()
                                    .reverseGeocode(latitude, longitude, ChooseLocationDialog.this.geocodeTask.getToken());
                        }
                    }

                    // Throwing faults the continuation task, which sends the next step into its
                    // error branch.
                    throw new Exception(getContext().getResources().getString(R.string.settings_addresses_autocomplete_locate_error));
                }
            }, this.geocodeTask.getToken()).continueWith(new bolts.Continuation<Address3, Void>() {
                @Override
                public Void then(bolts.Task<Address3> addressTask) {
                    // A cancelled token, a fault from the previous step, or a failed reverse
                    // geocode all end in showLocationError.
                    if (addressTask.isCompleted() && !addressTask.isCancelled() && !addressTask.isFaulted()) {
                        address.setCity(addressTask.getResult().getCity());
                        address.setPostalCode(addressTask.getResult().getPostalCode());
                        saveLocation(address);
                    } else {
                        showLocationError();
                    }

                    return null;
                }
            });
        }

    }

    private void showProgress() {
        locationView.showLocating();
    }

    private void hideProgress() {
        locationView.showReady();
        // Stopping updates here means every path that hides progress also stops the device
        // listener.
        CoreManager.getInstance().getSession().getLocationService().stopLocationUpdates();
    }

    private void saveLocation(final Address address) {
        // The listener's check runs asynchronously, while the dialog closes right away below.
        // onAddressChosen is called later, and only if the check completes with true.
        callback.checkAddress(address).continueWith(new bolts.Continuation<Boolean, Void>() {
            @Override
            public Void then(bolts.Task<Boolean> booleanTask) {
                // A faulted, cancelled or false result drops the address without any message.
                if (booleanTask.isCompleted() && !booleanTask.isFaulted() && !booleanTask.isCancelled() && booleanTask.getResult()) {
                    callback.onAddressChosen(address);
                }
                return null;
            }
        });
        hideProgress();
        hide();
    }

    private void showLocationError() {
        hideProgress();
        // Shows the generic sorry message in the picker and leaves the dialog open so the user can
        // try again.
        locationView.showError(R.string.home_chosen_address_sorry_title);
    }

    private void showLocationServicesOff() {
        hideProgress();
        // Used when the location provider reports it is disabled.
        locationView.showError(R.string.location_services_off_android);
    }
}
