/*
 * Runs a one- or two-step checkout wizard that lets the user enter or edit an address and save it.
 * The constructor stores the edit flag in the bundle and may queue a message step filled from
 * string resources; it then queues the address-editing step. When the wizard finishes, the
 * optional Completable is notified. The address step gets its checkout configuration provider
 * through a signal request. It geocodes the typed address with a cancellable Bolts task before
 * showing the map, and on confirmation it saves through the address service and triggers
 * CHECKOUT_ADD_ADDRESS with the saved address. Back presses go to the address editor while that
 * step is current.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.checkout.hipwizard.CheckoutConfigurationProvider;
import com.evleto.android.core.ui.edit.AddressEditView;
import com.evleto.android.core.ui.widgets.location.SuggestionSource;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.Destroyable;
import com.lormevo.android.widgets.walker.StepView;
import com.lormevo.android.widgets.walker.StepWalker;

public class ChooseAddressWalker extends StepWalker {
    private Completable doneInterface;

    public ChooseAddressWalker(ViewGroup wizardContainer, Bundle data, Completable doneInterface, boolean showMessage,
                               boolean editAddress) {
        super(null, wizardContainer, data);
        this.doneInterface = doneInterface;
        // The flag is stored under AddressEditStep.EDIT_ADDRESS so that the address step's setData
        // can choose between a prefilled form and an empty one.
        data.putBoolean(AddressEditStep.EDIT_ADDRESS, editAddress);
        Builder builder = new Builder();
        // The title, message and continue texts are put into the bundle before the message step is
        // added, so the message step is always ahead of the address step.
        if(showMessage) {
            getData().putString("walker_title", getContext().getString(R.string.settings_addresses_temp_title));
            getData().putString("walker_message", getContext().getString(R.string.settings_addresses_temp_subtitle));
            getData().putString("walker_continue", getContext().getString(R.string.misc_continue));
            builder.addStep(MessageWalkerStep.class, false);
        }
        builder.addStep(AddressEditStep.class, false);
        setSteps(builder.getSteps());
    }

    @Override
    public void onFinished() {
        super.onFinished();
        // doneInterface may be null, in which case finishing only runs the base behaviour.
        if(doneInterface != null) doneInterface.done();
    }

    @Override
    public boolean handleBack() {
        View stepInstance = getCurrentStepInstance();
        // Only the address step gets to consume the back press itself; whatever it returns is
        // passed straight back, with no fallback to the base handling.
        if (stepInstance != null && stepInstance instanceof AddressEditStep) {
            return ((AddressEditStep) stepInstance).handleBack();
        } else {
            return super.handleBack();
        }
    }

    /**
     * Wraps an AddressEditView and serves as its listener, supplying autocomplete, geocoding,
     * default city and user location, and acting on its next, done and back events.
     */
    public static class AddressEditStep extends StepView implements SignalBus.SignalListener,
            AddressEditView.AddressEditListener, Destroyable {

        public static final String EDIT_ADDRESS = "edit_address";
        private CheckoutConfigurationProvider checkoutConfigurationProvider;
        private AddressEditView addressEditView;
        /**
         * Shared by next and getOriginalLocation. Each new geocode cancels the current source and
         * replaces it, so only the latest request holds a live token, and destroy cancels that
         * one.
         */
        private CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        /**
         * Null until the first save. It is kept so that a second save or destroy can call
         * setCancel on the pending one.
         */
        private SessionService.CancelableOrderCallback cancelableAddressSaveCallback;

        public AddressEditStep(Context context) {
            this(context, null);
        }

        public AddressEditStep(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AddressEditStep(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // The provider arrives through onSignalTriggered. setData and next dereference it, so
            // the signal must have been answered before either of them runs.
            getSandBox().getConfig().requestSignal(EventType.GET_CHECKOUT_PROVIDER, this);
            addressEditView = new AddressEditView(context);
            addressEditView.setAddressEditInterface(this);
            addressEditView.setNextEnabled(true);
            addressEditView.setDeleteEnabled(false);
            addView(addressEditView);
        }

        @Override
        public void setData(Bundle data) {
            super.setData(data);
            // With the flag absent the default is false, so the form starts empty via
            // setAddress(null).
            if (data.getBoolean(EDIT_ADDRESS, false)) {
                addressEditView.setAddress(checkoutConfigurationProvider.getCurrentCart().getCart());
            } else {
                addressEditView.setAddress(null);
            }
        }

        @Override
        public void destroy() {
            // Cancellation is requested for both the outstanding geocode and the outstanding save
            // before the editor view is removed.
            cancellationTokenSource.cancel();
            if(cancelableAddressSaveCallback != null) cancelableAddressSaveCallback.setCancel();
            removeView(addressEditView);
        }

        @Override
        public void onSignalTriggered(EventType signal, Object... args) {
            // args[0] is cast without a type or length check, so the signal must carry the
            // provider as its first argument.
            checkoutConfigurationProvider = (CheckoutConfigurationProvider) args[0];
        }

        @Override
        public void done(Address3 address) {
            // A null address is ignored. Otherwise the local address book is updated first, and
            // then the remote save runs with a fresh proxied callback.
            if(address != null) {
                addressEditView.showLoading();
                getSandBox().getAddressBook().updateAddress(address);
                // Cancelling the earlier callback means that when done is called twice in quick
                // succession, only the second save's result is set to update the view.
                if(cancelableAddressSaveCallback != null) cancelableAddressSaveCallback.setCancel();
                // The anonymous callback is wrapped by CallbackProxy as a CancelableOrderCallback
                // so that setCancel is available on it. On success it triggers
                // CHECKOUT_ADD_ADDRESS with the address the service returned. On error it shows
                // the message and ends the step.
                cancelableAddressSaveCallback = CallbackProxy.create(new SessionService.OrderLookupCallback() {
                    @Override
                    public void onSuccess(Address3 address) {
                        addressEditView.hideLoading(null);
                        getSandBox().getConfig().trigger(EventType.CHECKOUT_ADD_ADDRESS, address);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        addressEditView.hideLoading(null);
                        closeEditView();
                    }
                }, SessionService.CancelableOrderCallback.class);
                getSandBox().getAddressService().saveOrder(address, cancelableAddressSaveCallback);
            }
        }

        @Override
        public void cancelEdit() { }

        private void closeEditView() {
            // Ending the step after a failed save goes through onDone, the same path as a normal
            // completion.
            onDone();
        }

        private CheckoutScreen getSandBox() {
            return CoreManager.getInstance().getSession();
        }

        @Override
        public void removeAddress(Address3 address) { }

        @Override
        public void next(final Address3 address) {
            // The form's edited address is compared with the address passed in. A null edited
            // address makes the call a no-op.
            final Address3 editedAddress = addressEditView.getEditedAddress();
            if (editedAddress != null) {
                final String addressFormatted = AddressFormatter.formatShort(editedAddress, getContext());
                CoreUtils.hideKeyboard((View) addressEditView);
                // Geocoding is skipped only when the passed address already has coordinates and
                // isSameAddress(editedAddress, false) holds. In that case the map opens at once
                // with values already held by the edited address.
                if (address != null && address.hasCoordinates() && address.isSameAddress(editedAddress, false)) {
                    addressEditView.showMap((AppCompatActivity) checkoutConfigurationProvider.getActivity(), addressFormatted,
                                            editedAddress.isGeolocationEdited(), editedAddress.getAccuracy(), editedAddress.getAltitude());
                } else {
                    // Cancel previous call
                    cancellationTokenSource.cancel();
                    // Create new cancellation token
                    cancellationTokenSource = new CancellationTokenSource();
                    addressEditView.showLoading();
                    getSandBox().getLocationResolver().geocode(editedAddress, cancellationTokenSource.getToken()).continueWith(new Continuation<Location, Void>() {
                        @Override
                        public Void then(Task<Location> task) {
                            addressEditView.hideLoading(null);
                            // Loading is hidden first in every outcome. A usable result must be
                            // completed, not cancelled, not faulted and non-null; anything else,
                            // cancellation included, shows the sorry toast.
                            if (task.isCompleted() && !task.isCancelled() && !task.isFaulted() && task.getResult() != null) {
                                // 0, 0 is error
                                if(task.getResult().getLatitude() == 0 && task.getResult().getLongitude() == 0) {
                                    Toast.makeText(getContext(), R.string.home_chosen_address_sorry_title,
                                            Toast.LENGTH_LONG).show();
                                    // Returning here keeps the map closed when the geocoder
                                    // answers with the 0, 0 error position.
                                    return null;
                                }
                                editedAddress.setAccuracy(task.getResult().getLatitude());
                                editedAddress.setAltitude(task.getResult().getLongitude());
                                addressEditView.showMap((AppCompatActivity) checkoutConfigurationProvider.getActivity(), addressFormatted,
                                        editedAddress.isGeolocationEdited(), task.getResult().getLatitude(), task.getResult().getLongitude());
                            } else {
                                Toast.makeText(getContext(), R.string.home_chosen_address_sorry_title,
                                        Toast.LENGTH_LONG).show();
                            }
                            return null;
                        }
                    });
                }
            }
        }

        @Override
        public SuggestionSource getAutocompleteInterface() {
            return CoreManager.getInstance().getSession().getReceipt();
        }

        /**
         * This uses the same token source as next, so calling either one cancels a geocode still
         * running from the other.
         */
        @Override
        public Task<Location> getOriginalLocation(Address3 address) {
            // Cancel previous call
            cancellationTokenSource.cancel();
            // Create new cancellation token
            cancellationTokenSource = new CancellationTokenSource();
            return getSandBox().getLocationResolver().geocode(address, cancellationTokenSource.getToken());
        }

        @Override
        public String getDefaultCity() {
            // Starts empty so that a missing primary order, selected product or address yields ""
            // rather than null.
            String result = "";
            if (getSandBox().getPrimaryOrder() != null &&
                    getSandBox().getPrimaryOrder().getSelectedProduct() != null) {
                Address3 primaryAddress = getSandBox().getPrimaryOrder().getSelectedProduct().getAddress();
                if (primaryAddress != null) {
                    // The product address's getState value is returned as the default city. For
                    // example, an address whose state is "Texas" gives "Texas".
                    result = primaryAddress.getState();
                }
            }
            return result;
        }

        @Override
        public Address2 getUserLocation() {
            return getSandBox().getAddressService().getRestaurant();
        }

        public boolean handleBack() {
            // Returns false when there is no editor to handle the back press.
            if (addressEditView != null) {
                return addressEditView.handleBack();
            } else {
                return false;
            }
        }
    }
}
