/*
 * Shows a ChooseLocationDialog over an empty frame, preset to the location manager's restaurant.
 * When the dialog checks an address, the fee service's lookup stores the venue it finds in a
 * field, or null if the lookup failed or was cancelled. When that address is then chosen, the
 * stored venue goes with the order type and the address to the activity, which must be a
 * HomeNavigator. Cancelling the dialog pops the back stack, and leaving the view dismisses a
 * dialog that is still showing.
 */
package com.evleto.android.core.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Venue;

import bolts.Continuation;
import bolts.Task;

/**
 * Asks for the address an order type needs. The address is checked against the service area first,
 * and the venue found there goes to the activity with it.
 */
public class ChooseLocationFragment extends Fragment {

    /**
     * Set only by newInstance.
     */
    private OrderType orderType;
    private ChooseLocationDialog dialog;
    /**
     * The venue of the last checked address, read when that address is chosen. It is null until a
     * check has finished, and after a lookup that failed or was cancelled.
     */
    private Venue venue;

    public static ChooseLocationFragment newInstance(OrderType orderType) {
        ChooseLocationFragment fragment = new ChooseLocationFragment();
        fragment.orderType = orderType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialog = new ChooseLocationDialog(container.getContext(), new HomeAddressListener() {
            @Override
            public void onAddressChosen(Address address) {
                dialog.hide();
                ((HomeNavigator) getActivity()).onVenueResolved(orderType, address, venue);
            }

            // The check runs the fee service's lookup on the address's coordinates and continues
            // on the UI thread, so the field is written on the same thread that reads it in
            // onAddressChosen.
            @Override
            public Task<Boolean> checkAddress(Address address) {
                // Every address is usable; the venue only tells how well it is served.
                return CoreManager.getInstance().getSession().getFees().lookupAddress(address.getLatitude(), address.getLongitude())
                        .continueWith(new Continuation<Venue, Boolean>() {
                            @Override
                            public Boolean then(Task<Venue> task) {
                                // A failure counts as "no venue" rather than as an error, so the
                                // check always resolves to true and never stops the user from
                                // choosing the address.
                                venue = task.isFaulted() || task.isCancelled() ? null : task.getResult();
                                return true;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            }
        }, new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStack();
            }
        }, CoreManager.getInstance().getSession().getLocationService(), 0);
        dialog.setLocation(CoreManager.getInstance().getSession().getLocationManager().getRestaurant());
        dialog.show();
        // The dialog is the visible UI; the empty frame only gives the fragment a view.
        return new FrameLayout(container.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is a window of its own and does not go away with the fragment's view, so it
        // is dismissed here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean handleBackPressed() {
        // Back is never taken here; the activity handles it.
        return false;
    }

    public void onPermissionsResult(boolean granted) {
        // Acts only after a grant, and only once onCreateView has made the dialog.
        if (granted && dialog != null) {
            dialog.useCurrentLocation();
        }
    }
}
