/*
 * Runs the onboarding step where the user picks a delivery address, either from a search picker or
 * from the device's current location. A located or chosen address is checked against the service
 * area. A venue that is service-limited shows a sheet, and an area with no service rejects the
 * address. Accepted addresses go to the AddressStepListener, which also ends loading and location
 * updates. The current-location button's loading state works as the "locating" flag that blocks
 * new actions, and the picker and sheet fields are non-null only while they are open.
 */
package com.evleto.android.core.ui.onboarding;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.ServiceFlags;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.GeocodeListener;
import com.evleto.android.core.ui.home.HomeAddressListener;
import com.evleto.android.core.ui.home.limited.NoServiceListener;
import com.evleto.android.core.ui.home.limited.NoServiceSheet;
import com.evleto.android.core.ui.widgets.address.AddressPickerView;
import com.evleto.android.core.utils.analytics.AnalyticsProperties;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.ToastUtils;

public class AddressStepView extends StepFlowPage {

    private AddressPickerView addressDialog;

    private TextView pickAddressView;

    private AddressStepListener listener;

    private LoadingButton currentLocationButton;

    private Address userLocation;

    private boolean locationUpdatesStopped;

    private NoServiceSheet limitedDialog;

    public AddressStepView(Context context) {
        this(context, null, 0);
    }

    public AddressStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.onboarding_address_step, this);

        pickAddressView = (TextView) findViewById(R.id.oas_pick_address);
        currentLocationButton = (LoadingButton) findViewById(R.id.oas_current_location);

        // Both click handlers do nothing while a current-location lookup is still loading, so a
        // search and a lookup never run at the same time.
        pickAddressView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (!isLocating()) {
                    showAddressSearch();
                }
            }
        });

        currentLocationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (!isLocating()) {
                    requestCurrentLocation();
                }
            }
        });

        Dimens.INSTANCE.underline(pickAddressView);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.oas_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, pickAddressView, (TextView) findViewById(R.id.oas_subtitle));
    }

    public void setAddressStepInterface(AddressStepListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canProceed() {
        if (limitedDialog != null) {
            if (!limitedDialog.handleBack()) {
                limitedDialog.close();
            }
            return true;
        }
        if (addressDialog != null) {
            if (!addressDialog.dismissEditView()) {
                addressDialog.close();
            }
            return true;
        }
        return false;
    }

    /**
     * With the picker open, the toggle only changes the picker's locating state and the call
     * reports it as handled. Otherwise true starts a current-location lookup and false stops it,
     * and the call returns false.
     */
    public boolean onStepAction(boolean toggle) {
        if (addressDialog != null) {
            addressDialog.setLocatingState(toggle);
            return true;
        }
        if (toggle) {
            requestCurrentLocation();
        } else {
            stopLoading();
        }
        return false;
    }

    private boolean isLocating() {
        // The button's loading state doubles as the locating flag; startLoading and stopLoading
        // are the only shown calls that change it.
        return currentLocationButton.isLoading();
    }

    private void showAddressSearch() {
        // The picker reports chosen addresses through setUserLocation and sends each candidate
        // through the same service-area check as the current-location path.
        addressDialog = new AddressPickerView(getContext(), new HomeAddressListener() {
            @Override
            public void onAddressChosen(Address address) {
                setUserLocation(address);
            }

            @Override
            public Task<Boolean> checkAddress(Address address) {
                return checkServiceArea(address);
            }
        }, CoreManager.getInstance().getSession().getReceipt());
        addressDialog
                .showAddresses(CoreManager
                        .getInstance()
                        .getSession()
                        .getOffers(), CoreManager
                        .getInstance()
                        .getSession()
                        .getTotals()
                        .getSelectedAddress());
        addressDialog.show(this);
        // Clearing the field on close lets canProceed and onStepAction fall back to their
        // no-picker behaviour.
        addressDialog.addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                addressDialog = null;
            }
        });
    }

    /**
     * The returned task always completes with a result and never faults. It is false only when the
     * looked-up venue has the NO_SERVICE flag. Lookup failures, cancellation, a null venue, or a
     * restaurant that is already selected all resolve to true. For example, a venue that is
     * service-limited but not NO_SERVICE shows the sheet and still resolves to true.
     */
    private Task<Boolean> checkServiceArea(final Address address) {
        final TaskCompletionSource<Boolean> completionSource = new TaskCompletionSource<>();
        if (!CoreManager.getInstance().hasRestaurantSelected()) {
            // The address is recorded with the "Splash" source before the fee lookup runs.
            CoreManager.getInstance().getSession().getTotals().trackAddressEntered(address, "Splash");
            CoreManager.getInstance().getSession().getFees()
                    .lookupAddress(address.getLatitude(), address.getLongitude())
                    .continueWith(new Continuation<Venue, Void>() {
                        @Override
                        public Void then(Task<Venue> task) {
                            // A failed or cancelled lookup is treated as serviceable so the user
                            // is not blocked.
                            if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                Venue venue = task.getResult();
                                if (venue != null && venue.isServiceLimited()) {
                                    showSplash(venue, address);
                                }
                                if (venue != null && ServiceFlags.NO_SERVICE.matches(venue.getServiceMask())) {
                                    completionSource.setResult(false);
                                } else {
                                    completionSource.setResult(true);
                                }
                            } else {
                                completionSource.setResult(true);
                            }
                            return null;
                        }
                    });
        } else {
            completionSource.setResult(true);
        }
        return completionSource.getTask();
    }

    private void showSplash(final Venue venue, final Address address) {
        // The sheet is stored so canProceed can route back presses to it, and its close listener
        // clears the field again.
        limitedDialog = new NoServiceSheet(getContext());
        limitedDialog.addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                limitedDialog = null;
            }
        });
        limitedDialog.bind(new AnalyticsProperties().forSource(AnalyticsProperties.Source.SPLASH), venue, new NoServiceListener() {
            @Override
            public void onLimitedAccessClick() {
                limitedDialog.close();
            }

            @Override
            public Task<Boolean> submitEmail(String emailText) {
                // An email sent from the sheet is checked against the pickup area using the
                // address coordinates that caused the sheet to open.
                return CoreManager.getInstance().getSession().getFees().checkPickupArea(emailText, address
                        .getLatitude(), address.getLongitude(), address);
            }
        }, CoreManager.getInstance().getSession().getCart().getUserId());
        limitedDialog.show(this);
    }

    private void setUserLocation(Address address) {
        // A missing listener still lets the loading state, location updates and picker get cleaned
        // up.
        if (listener != null) {
            listener.onSetLocation(address);
        }
        stopLoading();
        if (addressDialog != null) {
            addressDialog.close();
        }
    }

    /**
     * Requests the current location, resolves its address and checks its service area.
     */
    private void requestCurrentLocation() {
        // Loading starts before the listener is registered, so the click handlers ignore further
        // taps until one of the outcomes calls stopLoading.
        startLoading();

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // Each location update replaces userLocation with a coordinates-only address.
                    // The geocoder fills in the rest and the callbacks below read it through this
                    // shared field.
                    userLocation = new Address(location.getLatitude(), location.getLongitude(), Address.LocationType.NEAR_ME);
                    CoreManager.getInstance().getSession().getReceipt()
                            .startLocationTask(location, new GeocodeListener() {
                                @Override
                                public void onAddressResolved(Address3 addressResolved) {
                                    if (addressResolved != null) {
                                        userLocation.setState(addressResolved.getState());
                                        userLocation.setStreet(addressResolved.getStreet());
                                        userLocation.setCity(addressResolved.getCity());
                                        userLocation.setUnit(addressResolved.getUnit());
                                        userLocation.setEntryCode(addressResolved.getEntryCode());
                                        // The resolved address is accepted only when the check
                                        // task completed without fault and returned true;
                                        // otherwise loading just stops and the user stays on this
                                        // step.
                                        checkServiceArea(userLocation).continueWith(new Continuation<Boolean, Void>() {
                                            @Override
                                            public Void then(Task<Boolean> task) {
                                                if (task.isCompleted() && !task.isFaulted() && task.getResult()) {
                                                    setUserLocation(userLocation);
                                                    AnalyticsTracker.getInstance().trackAddressSubmitted(userLocation, "locateMe");
                                                } else {
                                                    stopLoading();
                                                }
                                                return null;
                                            }
                                        });
                                    } else {
                                        showAddressError();
                                    }
                                }

                                @Override
                                public void onAddressUnavailable() {
                                    // When no street address can be resolved, the coordinates-only
                                    // address is accepted without a service-area check.
                                    setUserLocation(userLocation);
                                    AnalyticsTracker.getInstance().trackAddressSubmitted(userLocation, "locateMe");
                                }
                            });

                } else {
                    showAddressError();
                    AnalyticsTracker.getInstance().trackAddressError("Address could not be fetched");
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
                // A provider reported as "location_permissions" is skipped here; any other
                // disabled provider shows the location-services message.
                if (!"location_permissions".equals(provider)) {
                    showGpsDisabled();
                }
            }
        };

        // Reset before registering the listener; stopLocationUpdates sets it back to true.
        locationUpdatesStopped = false;

        CoreManager.getInstance().getSession().getReceipt().addLocationListener(listener);
    }

    private void startLoading() {
        currentLocationButton.startLoading();
    }

    private void stopLoading() {
        // Stopping the loading also stops location updates, so every path that ends a lookup
        // (accept, error, GPS off, external toggle) releases the listener as well.
        currentLocationButton.stopLoading();
        stopLocationUpdates();
    }

    private void showAddressError() {
        stopLoading();

        ToastUtils.INSTANCE.showMessageToast(
                getContext(),
                getResources().getString(R.string.home_chosen_address_sorry_title),
                true, true);
    }

    private void showGpsDisabled() {
        stopLoading();

        ToastUtils.INSTANCE.showMessageToast(
                getContext(),
                getResources().getString(R.string.location_services_off_android),
                true, true);
        AnalyticsTracker.getInstance().trackAddressError("GPS setting disabled");
    }

    private void stopLocationUpdates() {
        locationUpdatesStopped = true;
        getSandBox().getReceipt().stopLocationUpdates();
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    public interface AddressStepListener {

        void onSetLocation(Address address);

    }

}
