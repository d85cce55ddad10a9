/*
 * Fetches hotel information from the server and resolves a hotel's address to coordinates,
 * returning both as bolts Tasks. fetchHotelInfo caches the last hotel it loads so getHotel can
 * return it later. fetchAddress uses stored coordinates when both are positive and otherwise
 * geocodes the full address, cancelling any earlier geocode before starting a new one. onStart and
 * onStop do nothing, so no call order is required.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.GeoAddress;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.adapters.VenueAdapter;
import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.android.widgets.util.GeocodeCallback;
import com.lormevo.android.widgets.util.GeocodeTask;

public class HotelServiceImpl extends AbstractSignalSource implements HotelService {

    private GeocodeTask geocodeTask;
    /**
     * The completion source of the geocode in flight, kept so a newer call can cancel it.
     */
    private bolts.Task.TaskCompletionSource geocodeCompletionSource;
    private ItemCatalog hotel;

    public HotelServiceImpl(CheckoutScreen host) {
        super(host);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public ItemCatalog getHotel() {
        // Null until a fetchHotelInfo call succeeds; then the last hotel loaded.
        return hotel;
    }

    @Override
    public bolts.Task<ItemCatalog> fetchHotelInfo(String codeId, final bolts.CancellationToken cancellationToken) {
        final bolts.Task.TaskCompletionSource completionSource = bolts.Task.create();
        RequestManager requestManager = getHost().getAuthState();
        final ServerRequest request = new ServerRequest("Hotel", "getInfo");
        request.addParam("codeId", codeId);
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                // Cached before the Task completes, so continuations already see it through
                // getHotel.
                hotel = (ItemCatalog) response.getData();
                completionSource.setResult(hotel);
            }

            @Override
            public void onError(Response response) {
                completionSource.setError(response.getError());
            }
        }, new VenueAdapter(codeId));

        return (bolts.Task<ItemCatalog>) completionSource.getTask();
    }

    @Override
    public bolts.Task<GeoAddress> fetchAddress(final ItemCatalog hotel, final bolts.CancellationToken cancellationToken) {
        final bolts.Task.TaskCompletionSource completionSource = bolts.Task.create();

        Address customAddress = hotel.getAddress();
        final GeoAddress address = new GeoAddress(customAddress.getState(), customAddress.getStreet(), customAddress.getCity(), GeoAddress.LocationType.USER_ADDRESS);
        address.setNotes(customAddress.getNotes());
        address.setContactName(customAddress.getContactName());

        // Only a strictly positive pair skips geocoding; a zero or negative latitude or longitude
        // always falls through to the geocoder.
        if (address.getLatitude() > 0 && address.getLongitude() > 0) { // valid address found
            completionSource.setResult(address);
        } else {
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
                geocodeTask = null;
                // trySetCancelled does not throw if the earlier Task already completed.
                geocodeCompletionSource.trySetCancelled();
            }

            geocodeTask = new GeocodeTask(new GeocodeCallback() {
                @Override
                public void onLocationResult(double latitude, double longitude) {
                    // Cancellation is only checked when the geocoder answers, so a cancelled token
                    // still waits for the result.
                    if (cancellationToken.isCancellationRequested()) {
                        completionSource.setCancelled();
                    } else if (latitude == 0 && longitude == 0) {
                        completionSource.setError(new Exception("Could not detect address."));
                    } else {
                        address.setLatitude(latitude);
                        address.setLongitude(longitude);
                        completionSource.setResult(address);
                    }
                }
            }, SettingsLoader.getSettings().getString("app.maps.api.key"));
            geocodeCompletionSource = completionSource;
            geocodeTask.execute(address.getFullAddress());
        }

        return (bolts.Task<GeoAddress>) completionSource.getTask();
    }

}
