/*
 * Shows a dialog of saved addresses plus two actions: use the device's current location, or open
 * an AddressEditView to type an address. It acts as that edit view's AddressPickerCallback, so
 * typed submissions and the edit view's locate link come back here. A resolved choice reaches
 * setUserLocation, which asks the HomeAddressListener to check the address, passes it on when the
 * check returns true, and closes the dialog. Typed and saved addresses first go through
 * resolveAddress, which geocodes them to coordinates and reverse-geocodes back to fill unit and
 * entry code, with one lookup tracked in pendingLookup. Location listeners are registered with the
 * session's location service and stopped through stopLocationUpdates, which both
 * resetLocateButtons and close call.
 */
package com.evleto.android.core.ui.widgets.address;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.GeocodeListener;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.UserLocation;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.home.HomeAddressListener;
import com.evleto.android.core.ui.widgets.location.AddressPickerCallback;
import com.evleto.android.core.ui.widgets.location.SuggestionSource;
import com.evleto.android.core.utils.DrawableUtils;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.dialogs.HeaderDialogView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.ToastUtils;

import java.util.List;

public class AddressPickerView extends HeaderDialogView implements AddressPickerCallback {
    private ViewGroup listContent;
    private ViewGroup mainContainer;
    private LormevoActionButton anotherAddressButton;
    private LormevoActionButton currentAddressButton;
    /**
     * Records the last locate flow started, and setLocatingState uses it to restart that flow. It
     * stays null until one of them runs.
     */
    private LocationMode locationMode;

    /**
     * Cancelled when resolveAddress starts a new geocode chain or the view detaches.
     */
    private CancellationTokenSource pendingLookup;
    /**
     * Location built from coordinates by requestCurrentLocation and filled in once reverse
     * geocoding answers.
     */
    private UserLocation nearMeAddress;
    private HomeAddressListener addressStore;
    private SuggestionSource pickerListener;
    private AddressEditView editView;
    /**
     * True once showAddresses found no addresses and opened the edit view in their place.
     * dismissEditView then refuses to remove it.
     */
    private boolean emptyListShown = false;
    private int bigMargin;
    /**
     * True after stopLocationUpdates. Registering a new listener clears it, and
     * onDetachedFromWindow stops updates only while it is false.
     */
    private boolean locationCancelled = false;

    public AddressPickerView(Context context, HomeAddressListener addressListener,
                             SuggestionSource pickerListener) {
        super(context, context.getResources().getColor(R.color.br_splash_green_dark_green),
                DrawableUtils.getDrawable(R.drawable.ic_close));
        setDisableBackKeyHandling(true);
        updateHeader(false);
        this.bigMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.big_margin);
        this.addressStore = addressListener;
        this.pickerListener = pickerListener;

        inflate(context, R.layout.address_picker_view, getContainer());
        listContent = (ViewGroup) findViewById(R.id.apv_list_content);
        mainContainer = (ViewGroup) findViewById(R.id.apv_main_container);
        anotherAddressButton = (LormevoActionButton) findViewById(R.id.apv_another_address);
        currentAddressButton = (LormevoActionButton) findViewById(R.id.apv_current_address);

        anotherAddressButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                showEditView();
            }
        });
        currentAddressButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                requestCurrentLocation();
            }
        });

        setTitle(getResources().getString(R.string.settings_addresses_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.apv_title));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling the token keeps a running resolveAddress chain from continuing to its
        // reverse-geocode step after the view is gone. Updates are stopped only if
        // stopLocationUpdates has not already done so.
        if (pendingLookup != null) {
            pendingLookup.cancel();
        }
        if (!locationCancelled) {
            CoreManager.getInstance().getSession().getLocationService().stopLocationUpdates();
        }
    }

    /**
     * Returns true when it starts fading the edit view out. It returns false when there is no edit
     * view or when that view is the only content because the list was empty. The view is removed
     * and the field cleared only when the fade ends.
     */
    public boolean dismissEditView() {
        if (editView != null && !emptyListShown) {
            editView.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mainContainer.removeView(editView);
                            editView = null;
                        }
                    })
                    .start();
            return true;
        }
        return false;
    }

    /**
     * Changes the passed list: a bias with a non-empty street is inserted at index 0. Entries that
     * isSameAddress reports equal to the bias are then skipped, except the bias object itself. For
     * [A, B] with a bias C matching B, the rows are C then A. With a null bias every entry is
     * shown.
     */
    public void showAddresses(List<Address3> list, Address3 bias) {
        listContent.removeAllViews();
        if (bias != null && !TextUtils.isEmpty(bias.getStreet())) {
            list.add(0, bias);
        }
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                final Address3 address = list.get(i);
                if (bias == null || address == bias || !address.isSameAddress(bias, true)) {
                    AddressItemView view = new AddressItemView(getContext());
                    view.setTag("address-list-view-tag");
                    view.bind(address, null, false);
                    view.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        protected void doOnClick(View view) {
                            // Disables both action buttons while the saved address is resolved.
                            // showLocateError re-enables them on failure, and setUserLocation does
                            // so on success.
                            setLocatingUi();
                            resolveAddress(new UserLocation(address, UserLocation.LocationType.USER_ADDRESS))
                                    .continueWith(new Continuation<UserLocation, Void>() {
                                        @Override
                                        public Void then(Task<UserLocation> task) {
                                            if (!task.isCompleted() || task.isCancelled() || task.isFaulted()) {
                                                AnalyticsTracker.getInstance().trackAddressError(
                                                        "Address Mismatch");
                                                showLocateError();
                                            } else {
                                                AnalyticsTracker.getInstance().trackAddressSubmitted(
                                                        address, "saved");
                                                setUserLocation(task.getResult());
                                            }
                                            return null;
                                        }
                                    });

                        }
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = bigMargin;
                    listContent.addView(view, params);
                }
            }
        } else {
            // Only reached when the list was empty and no usable bias was added. The edit view
            // then takes the list's place and cannot be dismissed.
            emptyListShown = true;
            showEditView();
        }
    }

    @Override
    public void useCurrentLocation() {
        requestCurrentLocation();
    }

    @Override
    public void scanAddress() {
        //do nothing
    }

    @Override
    public void submitAddress(String city, String address, String streetNo, final boolean fromAutocomplete) {
        editView.showLocatingState();

        resolveAddress(new UserLocation(city, address, streetNo, UserLocation.LocationType.USER_ADDRESS))
                .continueWith(new Continuation<UserLocation, Void>() {
                    @Override
                    public Void then(Task<UserLocation> task) {
                        // The edit view may have been faded out and cleared while the lookup ran.
                        // In that case the result is dropped, even on success.
                        if (editView == null) {
                            return null;
                        }
                        editView.showSubmitState();

                        // A cancelled lookup, such as one whose token a newer resolveAddress call
                        // cancelled, only restores the button. Only a fault shows its message.
                        if (!task.isCompleted() || task.isCancelled() || task.isFaulted()) {
                            if (task.isFaulted()) {
                                AnalyticsTracker.getInstance().trackAddressError(
                                        "Address Mismatch");
                                editView.showError(task.getError().getMessage());
                            }
                        } else {
                            AnalyticsTracker.getInstance().trackAddressSubmitted(task.getResult(), fromAutocomplete ?
                                    "autocomplete" : "manual");
                            setUserLocation(task.getResult());
                        }

                        return null;
                    }
                });
    }

    @Override
    public Task<Address> observeLocation() {
        locationMode = LocationMode.LOCATE_ME;
        final TaskCompletionSource<Address> source = new TaskCompletionSource<>();
        LocationListener listener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    CoreManager.getInstance()
                            .getSession()
                            .getLocationService()
                            .startLocationTask(location, new GeocodeListener() {
                                @Override
                                public void onAddressResolved(Address3 address) {
                                    if (address != null) {
                                        // Copies the Address3 fields into the Address type the
                                        // task carries; getStreetNumber maps to setStreetNo.
                                        Address bom = new Address();
                                        bom.setCity(address.getCity());
                                        bom.setStreet(address.getStreet());
                                        bom.setStreetNo(address.getStreetNumber());
                                        bom.setUnit(address.getUnit());
                                        bom.setEntryCode(address.getEntryCode());
                                        source.setResult(bom);
                                    } else {
                                        source.setError(new Exception(getResources().getString(
                                                R.string.home_chosen_address_sorry_title)));
                                    }
                                }

                                @Override
                                public void onAddressUnavailable() {
                                    source.setError(new Exception(getResources().getString(
                                            R.string.home_chosen_address_sorry_title)));
                                }
                            });
                } else {
                    source.setError(new Exception(getResources().getString(R.string.home_chosen_address_sorry_title)));
                }
            }

            @Override
            public void onProviderDisabled(String s) {
                // Skips the error when the task has already finished, because a bolts
                // TaskCompletionSource can be completed only once and setError would throw.
                if (!source.getTask().isCompleted()) {
                    source.setError(new Exception(getResources().getString(R.string.location_services_off_android)));
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                //do nothing
            }

            @Override
            public void onProviderEnabled(String provider) {
                //do nothing
            }
        };
        // Cleared before registering, so a later detach stops this listener's updates.
        locationCancelled = false;
        CoreManager.getInstance().getSession().getLocationService().addLocationListener(listener);
        return source.getTask();
    }

    /**
     * True restarts the last locate flow; the edit view's locateMe runs only while the edit view
     * exists. False re-enables the buttons and stops updates. If no flow has started yet, true
     * does nothing.
     */
    public void setLocatingState(boolean isLocating) {
        if (isLocating) {
            if (locationMode == LocationMode.LOCATE_ME && editView != null) {
                editView.locateMe();
            } else if (locationMode == LocationMode.CURRENT_LOCATION) {
                requestCurrentLocation();
            }
        } else {
            resetLocateButtons();
        }
    }

    @Override
    public boolean close() {
        // Stops location updates and marks them stopped before the dialog closes, so
        // onDetachedFromWindow does not stop them a second time.
        stopLocationUpdates();
        return super.close();
    }

    private void showEditView() {
        // Each call builds a new edit view with this view as its callback. It is added over the
        // list at full size and fades in from transparent.
        editView = new AddressEditView(getContext(), pickerListener, this);
        editView.setAlpha(0f);
        mainContainer.addView(editView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        editView.animate()
                .alpha(1f)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .start();
    }

    /**
     * Completes with the same request object, enriched with the lookup's data, or ends faulted or
     * cancelled.
     */
    private Task<UserLocation> resolveAddress(final UserLocation addressRequest) {
        final TaskCompletionSource<UserLocation> source = new TaskCompletionSource<>();
        // Only strictly positive latitude and longitude count as known, and then the request is
        // returned at once. Any zero or negative coordinate, as in the southern or western
        // hemisphere, takes the geocoding path.
        if (addressRequest.getLongitude() > 0 && addressRequest.getLatitude() > 0) {
            // coordinates are already known
            Location location = new Location("Custom");
            location.setLatitude(addressRequest.getLatitude());
            location.setLongitude(addressRequest.getLongitude());
            source.setResult(addressRequest);
        } else {
            // Only one lookup is tracked, so starting a new one cancels the previous token.
            if (pendingLookup != null) {
                pendingLookup.cancel();
            }
            pendingLookup = new CancellationTokenSource();
            //first geocode the address to get coordinates
            CoreManager.getInstance()
                    .getSession()
                    .getLocationService()
                    .geocode(addressRequest, pendingLookup.getToken())
                    .continueWithTask(new Continuation<Location, Task<Address3>>() {
                        @Override
                        public Task<Address3> then(Task<Location> task) throws Exception {
                            // Throwing inside continueWithTask faults the chained task, and the
                            // continuation below turns that fault into an error on source.
                            if (!task.isCompleted() || task.isCancelled() || task.isFaulted() || task.getResult() == null) {
                                throw new Exception(getContext().getResources().getString(
                                        R.string.settings_addresses_autocomplete_locate_error));
                            }
                            double latitude = task.getResult().getLatitude();
                            double longitude = task.getResult().getLongitude();
                            // The coordinates are written to the request before the check, so a
                            // (0, 0) result leaves zeros on the request when the lookup fails.
                            addressRequest.setLatitude(latitude);
                            addressRequest.setLongitude(longitude);
                            if (latitude == 0 && longitude == 0) {
                                throw new Exception(getContext().getResources().getString(
                                        R.string.settings_addresses_autocomplete_locate_error));
                            }
                            // Returns the reverse-geocode task so the next step receives its
                            // Address3. The token passed to continueWithTask also keeps this step
                            // from running once it is cancelled.
                            return CoreManager.getInstance().getSession().getLocationService().reverseGeocode(
                                    latitude, longitude, pendingLookup.getToken());
                        }
                    }, pendingLookup.getToken())
                    //then reverse-geocode the coordinates
                    .continueWith(new Continuation<Address3, Void>() {
                        @Override
                        public Void then(Task<Address3> task) {
                            // Maps the chain's outcome onto source: a cancel stays a cancel and a
                            // fault passes its exception through. A success copies unit and entry
                            // code from the reverse-geocoded address onto the request.
                            if (!task.isCompleted() || task.isCancelled() || task.isFaulted()) {
                                if (task.isCancelled()) {
                                    source.setCancelled();
                                } else {
                                    source.setError(task.getError());
                                }
                            } else {
                                addressRequest.setUnit(task.getResult().getUnit());
                                addressRequest.setEntryCode(task.getResult().getEntryCode());
                                source.setResult(addressRequest);
                            }
                            return null;
                        }
                    });
        }
        return source.getTask();
    }

    private void requestCurrentLocation() {
        // Marks this flow so setLocatingState can restart it, and disables the buttons until
        // resetLocateButtons runs.
        locationMode = LocationMode.CURRENT_LOCATION;
        setLocatingUi();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // Stored before reverse geocoding, so onAddressUnavailable can still submit a
                    // location that has only coordinates.
                    nearMeAddress = new UserLocation(location.getLatitude(), location.getLongitude(),
                            UserLocation.LocationType.NEAR_ME);
                    CoreManager.getInstance().getSession().getLocationService().startLocationTask(location, new GeocodeListener() {
                        @Override
                        public void onAddressResolved(Address3 address) {
                            if (address != null) {
                                nearMeAddress.setCity(address.getCity());
                                nearMeAddress.setStreet(address.getStreet());
                                nearMeAddress.setStreetNo(address.getStreetNumber());
                                nearMeAddress.setUnit(address.getUnit());
                                nearMeAddress.setEntryCode(address.getEntryCode());
                                setUserLocation(nearMeAddress);
                                AnalyticsTracker.getInstance().trackAddressSubmitted(nearMeAddress,
                                        "locateMe");
                            } else {
                                showLocateError();
                                AnalyticsTracker.getInstance()
                                        .trackAddressError("Address Mismatch");
                            }
                            // Runs on both outcomes, and it also stops location updates.
                            resetLocateButtons();
                        }

                        @Override
                        public void onAddressUnavailable() {
                            // Unlike a null address, an unavailable one is still submitted with
                            // coordinates only.
                            setUserLocation(nearMeAddress);
                            AnalyticsTracker.getInstance().trackAddressSubmitted(nearMeAddress,
                                    "locateMe");
                        }
                    });
                } else {
                    showLocateError();
                    AnalyticsTracker.getInstance().trackAddressError("Address could not be fetched");
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                //do nothing
            }

            @Override
            public void onProviderEnabled(String provider) {
                //do nothing
            }

            @Override
            public void onProviderDisabled(String provider) {
                // A disable reported for the provider name "location_permissions" is ignored. Any
                // other provider shows the location-services message.
                if (!"location_permissions".equals(provider)) {
                    showGpsDisabled();
                }
            }
        };
        locationCancelled = false;
        CoreManager.getInstance().getSession().getLocationService().addLocationListener(listener);
    }

    private void setLocatingUi() {
        currentAddressButton.setText(R.string.home_chooseLocation_locating);
        currentAddressButton.setEnabled(false);
        anotherAddressButton.setEnabled(false);
    }

    /**
     * Besides re-enabling both buttons, it stops location updates, so every path that resets them
     * also stops listening.
     */
    private void resetLocateButtons() {
        currentAddressButton.setCustomText(R.string.settings_addresses_currentLocation);
        currentAddressButton.setEnabled(true);
        anotherAddressButton.setEnabled(true);
        stopLocationUpdates();
    }

    /**
     * The dialog closes right away while the check runs as a task. onAddressChosen is called later
     * only if the check completes with true, so a false, faulted or cancelled check drops the
     * address without any message.
     */
    private void setUserLocation(final UserLocation address) {
        addressStore.checkAddress(address).continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled() && task.getResult()) {
                    addressStore.onAddressChosen(address);
                }
                return null;
            }
        });
        resetLocateButtons();
        close();
    }

    private void showLocateError() {
        resetLocateButtons();
        ToastUtils.INSTANCE.showMessageToast(getContext(),
                getResources().getString(R.string.home_chosen_address_sorry_title),
                true, false);
    }

    private void showGpsDisabled() {
        resetLocateButtons();
        ToastUtils.INSTANCE.showMessageToast(getContext(),
                getResources().getString(R.string.location_services_off_android),
                true, false);
        AnalyticsTracker.getInstance().trackAddressError("GPS setting disabled");
    }

    /**
     * Sets locationCancelled first so onDetachedFromWindow skips a second stop.
     */
    private void stopLocationUpdates() {
        locationCancelled = true;
        CoreManager.getInstance().getSession().getLocationService().stopLocationUpdates();
    }

    /**
     * Records which locate flow ran last: the edit view's locateMe or the dialog's
     * current-location button.
     */
    private enum LocationMode {
        LOCATE_ME, CURRENT_LOCATION
    }
}
